/*
 * Shows a voice room's contribution ranking as three swipeable pages (today, weekly, monthly),
 * each with a matching tab. A ViewPager2 drives a page adapter whose bind step sends a ranking
 * request for the host activity's room id. When the response still belongs to that page, it fills
 * three podium slots and hands ranks four onward to a nested list adapter. Tab clicks set the
 * pager page, and page changes restyle the tabs through onPageSelected, so the two stay in sync.
 * Resuming the fragment, or a local refresh broadcast while it is started, rebinds every page and
 * so refetches the data, while a touch listener on the pager's inner RecyclerView decides whether
 * a drag belongs to the pager or to enclosing scrolling parents.
 */
package com.calbetro.zagolive.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.model.VoiceRoomContributionRankingResponse;
import com.calbetro.zagolive.utils.SVGAManager;
import com.bumptech.glide.Glide;
import com.opensource.svgaplayer.SVGAImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContributionListFragment extends Fragment {

    /**
     * Pager with three pages; page index 0, 1 and 2 matches the today, recent and monthly tabs.
     */
    private ViewPager2 viewPager;

    /**
     * Tab containers and labels come from fragment_contribution_list, and each use is null-guarded
     * in case the layout lacks an id.
     */
    private LinearLayout tabToday;
    private LinearLayout tabRecent;
    private LinearLayout tabMonthly;

    private TextView tvToday;
    private TextView tvRecent;
    private TextView tvMonthly;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_contribution_list, container, false);

        // Tabs
        tabToday = view.findViewById(R.id.tabToday);
        tabRecent = view.findViewById(R.id.tabRecent);
        tabMonthly = view.findViewById(R.id.tabMonthly);

        // Texts
        tvToday = view.findViewById(R.id.tvToday);
        tvRecent = view.findViewById(R.id.tvRecent);
        tvMonthly = view.findViewById(R.id.tvMonthly);

        // ViewPager
        viewPager = view.findViewById(R.id.viewPagerContribution);

        if (viewPager != null) {
            viewPager.setAdapter(new ContributionPagerAdapter());
            
            // Tab clicks only move the pager, so this callback is what restyles the tabs for both
            // clicks and swipes.
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    updateTabUI(position);
                }
            });

            fixNestedScroll(viewPager);
        }

        if (tabToday != null)
            tabToday.setOnClickListener(v -> viewPager.setCurrentItem(0));

        if (tabRecent != null)
            tabRecent.setOnClickListener(v -> viewPager.setCurrentItem(1));

        if (tabMonthly != null)
            tabMonthly.setOnClickListener(v -> viewPager.setCurrentItem(2));

        // Set initial state
        updateTabUI(0);

        return view;
    }

    /**
     * Rebinding every page makes onBindViewHolder send a fresh request and retag each page, so all
     * three rankings are refetched and responses of older requests still in flight fail the tag
     * check. The work is posted to the UI thread so callers on any thread can use it.
     */
    public void refreshContributionList() {
        // Does nothing before the view exists (viewPager still null) or once the fragment has no
        // activity.
        if (getActivity() == null || viewPager == null) return;
        
        getActivity().runOnUiThread(() -> {
            if (viewPager.getAdapter() != null) {
                viewPager.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Registered in onStart and unregistered in onStop, so refresh broadcasts only reach the
     * fragment while it is started.
     */
    private final android.content.BroadcastReceiver refreshReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            if ("ACTION_REFRESH_CONTRIBUTION".equals(intent.getAction())) {
                refreshContributionList();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume including the first, so pages already bound during view creation
        // are fetched a second time.
        refreshContributionList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must stay paired with the unregister in onStop, which uses the same receiver instance.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(refreshReceiver, new IntentFilter("ACTION_REFRESH_CONTRIBUTION"));
    }

    @Override
    public void onStop() {
        super.onStop();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(refreshReceiver);
    }

    /**
     * Attaches to the RecyclerView that ViewPager2 keeps as its first child; if that child is
     * anything else, no listener is installed.
     */
    private void fixNestedScroll(ViewPager2 viewPager) {
        View child = viewPager.getChildAt(0);

        if (child instanceof androidx.recyclerview.widget.RecyclerView) {

            child.setOnTouchListener(
                new View.OnTouchListener() {

                    // Touch-down coordinates; every move is measured from these, not from the
                    // previous move, so the direction test uses the total drag since the finger
                    // went down.
                    private float startX;
                    private float startY;
                    // Fixed slop of 10 in the event's pixel coordinates, not scaled by screen
                    // density.
                    private final int touchSlop = 10;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN:
                                startX = event.getX();
                                startY = event.getY();

                                // Claims the gesture for the pager at once so an enclosing
                                // scrolling parent cannot take it before the direction is known.
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;

                            case MotionEvent.ACTION_MOVE:

                                float currentX = event.getX();
                                float currentY = event.getY();

                                float diffX = Math.abs(currentX - startX);
                                float diffY = Math.abs(currentY - startY);

                                // Horizontal swipe
                                if (diffX > diffY && diffX > touchSlop) {

                                    // currentX below startX means the finger moved left, which
                                    // pages forward. With count 3, a leftward drag of 30 on page 1
                                    // stays with the pager, while on page 2 the gesture is
                                    // released to the parent.
                                    boolean isScrollingRight = (currentX < startX);

                                    int current = viewPager.getCurrentItem();
                                    int count = viewPager.getAdapter() != null ?
                                            viewPager.getAdapter().getItemCount() : 0;

                                    if (isScrollingRight) {
                                        if (current < count - 1){
                                            v.getParent().requestDisallowInterceptTouchEvent(true);
                                        }else{
                                            v.getParent().requestDisallowInterceptTouchEvent(false);
                                        }
                                    } else {
                                        // A rightward drag keeps the gesture unless the pager is
                                        // already on page 0, where the parent may take it.
                                        if (current > 0) {
                                            v.getParent().requestDisallowInterceptTouchEvent(true);
                                        }else{
                                            v.getParent().requestDisallowInterceptTouchEvent(false);
                                        }
                                    }

                                }
                                // Vertical scrolling
                                else if (diffY > diffX && diffY > touchSlop) {
                                    // A mainly vertical drag past the slop goes to the parent so
                                    // outer vertical scrolling works; a drag within the slop on
                                    // both axes leaves the current claim unchanged.
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                }

                                break;

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                // Releases the claim at gesture end so the next gesture starts
                                // unclaimed until its own ACTION_DOWN.
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }

                        // Returning false lets the RecyclerView still handle every event; this
                        // listener only steers parent interception.
                        return false;
                    }
                }
            );
        }
    }

    /**
     * resetTabs runs first so only the tab for position ends up highlighted; a position outside 0
     * to 2 leaves all three tabs plain.
     */
    private void updateTabUI(int position) {

        resetTabs();

        switch (position) {

            case 0: // Today
                if (tabToday != null){
                    tabToday.setBackgroundResource(R.drawable.audience_all_tab_bg);
                }
                if (tvToday != null){
                    tvToday.setTextColor(
                            getResources().getColor(R.color.text_color, null)
                    );
                }
                break;

            case 1: // Recent
                if (tabRecent != null){
                    tabRecent.setBackgroundResource(R.drawable.audience_all_tab_bg);
                }
                if (tvRecent != null){
                    tvRecent.setTextColor(
                            getResources().getColor(R.color.text_color, null)
                    );
                }
                break;

            case 2: // Monthly
                if (tabMonthly != null){
                    tabMonthly.setBackgroundResource(R.drawable.audience_all_tab_bg);
                }
                if (tvMonthly != null){
                    tvMonthly.setTextColor(
                            getResources().getColor(R.color.text_color, null)
                    );
                }
                break;
        }
    }

    /**
     * Clears all three tab backgrounds and gives every label the body_text color, the unselected
     * style.
     */
    private void resetTabs() {

        if (tabToday != null){
            tabToday.setBackground(null);
        }
        if (tabRecent != null){
            tabRecent.setBackground(null);
        }
        if (tabMonthly != null){
            tabMonthly.setBackground(null);
        }

        int normalColor =
                getResources().getColor(R.color.body_text, null);

        if (tvToday != null){
            tvToday.setTextColor(normalColor);
        }
        if (tvRecent != null){
            tvRecent.setTextColor(normalColor);
        }
        if (tvMonthly != null){
            tvMonthly.setTextColor(normalColor);
        }
    }

    /**
     * Holds no data of its own: each bind fetches its page's ranking, so rebinding is how pages
     * refresh.
     */
    private class ContributionPagerAdapter extends RecyclerView.Adapter<ContributionPagerAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_contribution_content, parent, false);
            // Forces match_parent in both directions, which ViewPager2 requires of its pages.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Maps page 0 to "today", 1 to "weekly" and 2 to "monthly"; the type sent for the
            // Recent tab is "weekly".
            String type = "today";
            if (position == 1) type = "weekly";
            else if (position == 2) type = "monthly";
            
            // The room id comes only from a Voice_room_Activity host; any other host leaves it
            // empty.
            String roomId = "";
            if (getActivity() instanceof Voice_room_Activity) {
                roomId = ((Voice_room_Activity) getActivity()).getRoomId();
            }
            // With no room id no request is sent. Clearing the tag also makes any earlier
            // in-flight response for this page fail the tag check, so the page keeps whatever it
            // already showed.
            if (roomId.isEmpty()) {
                holder.itemView.setTag(null);
                return;
            }
            
            Map<String, Object> body = new HashMap<>();
            body.put("room_id", roomId);
            body.put("type", type);
            
            Call<VoiceRoomContributionRankingResponse> rankingCall = ApiClient.getInstance(getContext()).getApiService()
                    .getContributionRanking(body);
            // The tag marks the newest request for this page view, and onResponse compares by
            // identity to accept only that request.
            holder.itemView.setTag(rankingCall);
            rankingCall.enqueue(new Callback<VoiceRoomContributionRankingResponse>() {
                        @Override
                        public void onResponse(Call<VoiceRoomContributionRankingResponse> call, Response<VoiceRoomContributionRankingResponse> response) {
                            // A response that arrives after the fragment is detached, or after the
                            // page was rebound, is dropped.
                            // An unsuccessful or failed call leaves the page unchanged.
                            if (!isAdded() || holder.itemView.getTag() != rankingCall) return;
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                List<VoiceRoomContributionRankingResponse.RankingItem> list = response.body().getRanking();
                                bindData(holder, list);
                            }
                        }
                        
                        @Override
                        public void onFailure(Call<VoiceRoomContributionRankingResponse> call, Throwable t) {
                        }
                    });
        }
        
        /**
         * Fills podium slots one to three from list indexes 0 to 2, so a list of two items shows
         * two users and "No User" in slot three. A null or empty list resets all three slots and
         * gives the nested list an empty adapter.
         */
        private void bindData(ViewHolder holder, List<VoiceRoomContributionRankingResponse.RankingItem> list) {
            Context context = holder.itemView.getContext();
            
            // #1
            if (list != null && list.size() > 0) {
                VoiceRoomContributionRankingResponse.RankingItem item1 = list.get(0);
                String name = item1.getName();
                // Names longer than 9 characters are cut to 9 plus "...", e.g. "abcdefghijkl"
                // becomes "abcdefghi...", while a null name is set as is.
                if (name != null && name.length() > 9) name = name.substring(0, 9) + "...";
                holder.rank1Name.setText(name);
                holder.rank1Diamonds.setText(formatDiamonds(item1.getTotalSent()));
                
                Glide.with(context).load(item1.getProfilePic()).placeholder(R.drawable.ic_profile_placeholder).error(R.drawable.ic_profile_placeholder).into(holder.rank1Image);
                
                String frameUrl = item1.getActiveFrame();
                if (frameUrl != null && !frameUrl.isEmpty()) {
                    // Values not starting with "http", which also covers "https", are treated as
                    // relative and resolved through ApiClient before the SVGA frame plays.
                    if (!frameUrl.startsWith("http")) frameUrl = ApiClient.getResolvedFrameUrl(frameUrl);
                    holder.rank1Frame.setVisibility(View.VISIBLE);
                    SVGAManager.getInstance(context).playAnimation(frameUrl, holder.rank1Frame, null);
                } else {
                    holder.rank1Frame.setVisibility(View.GONE);
                }
                
                // The level badge stays visible even for empty slots; only the level icon depends
                // on a level of at least 1 and a non-empty icon URL.
                holder.rank1LevelBadge.setVisibility(View.VISIBLE);
                String levelIcon = item1.getLevelIcon();
                if (item1.getLevel() >= 1 && levelIcon != null && !levelIcon.isEmpty()) {
                    holder.rank1UserLevelIcon.setVisibility(View.VISIBLE);
                    Glide.with(context).load(levelIcon).into(holder.rank1UserLevelIcon);
                } else {
                    holder.rank1UserLevelIcon.setVisibility(View.GONE);
                }
            } else {
                holder.rank1Name.setText("No User");
                holder.rank1Diamonds.setText("0");
                // Clearing the Glide target first cancels any pending load that could otherwise
                // replace the placeholder after it is set.
                Glide.with(context).clear(holder.rank1Image);
                holder.rank1Image.setImageResource(R.drawable.ic_profile_placeholder);
                holder.rank1Frame.setVisibility(View.GONE);
                holder.rank1LevelBadge.setVisibility(View.VISIBLE);
                holder.rank1UserLevelIcon.setVisibility(View.GONE);
            }
            
            // #2
            if (list != null && list.size() > 1) {
                VoiceRoomContributionRankingResponse.RankingItem item2 = list.get(1);
                String name = item2.getName();
                if (name != null && name.length() > 9) name = name.substring(0, 9) + "...";
                holder.rank2Name.setText(name);
                holder.rank2Diamonds.setText(formatDiamonds(item2.getTotalSent()));
                
                Glide.with(context).load(item2.getProfilePic()).placeholder(R.drawable.ic_profile_placeholder).error(R.drawable.ic_profile_placeholder).into(holder.rank2Image);
                
                String frameUrl = item2.getActiveFrame();
                if (frameUrl != null && !frameUrl.isEmpty()) {
                    if (!frameUrl.startsWith("http")) frameUrl = ApiClient.getResolvedFrameUrl(frameUrl);
                    holder.rank2Frame.setVisibility(View.VISIBLE);
                    SVGAManager.getInstance(context).playAnimation(frameUrl, holder.rank2Frame, null);
                } else {
                    holder.rank2Frame.setVisibility(View.GONE);
                }
                
                holder.rank2LevelBadge.setVisibility(View.VISIBLE);
                String levelIcon = item2.getLevelIcon();
                if (item2.getLevel() >= 1 && levelIcon != null && !levelIcon.isEmpty()) {
                    holder.rank2UserLevelIcon.setVisibility(View.VISIBLE);
                    Glide.with(context).load(levelIcon).into(holder.rank2UserLevelIcon);
                } else {
                    holder.rank2UserLevelIcon.setVisibility(View.GONE);
                }
            } else {
                holder.rank2Name.setText("No User");
                holder.rank2Diamonds.setText("0");
                Glide.with(context).clear(holder.rank2Image);
                holder.rank2Image.setImageResource(R.drawable.ic_profile_placeholder);
                holder.rank2Frame.setVisibility(View.GONE);
                holder.rank2LevelBadge.setVisibility(View.VISIBLE);
                holder.rank2UserLevelIcon.setVisibility(View.GONE);
            }
            
            // #3
            if (list != null && list.size() > 2) {
                VoiceRoomContributionRankingResponse.RankingItem item3 = list.get(2);
                String name = item3.getName();
                if (name != null && name.length() > 9) name = name.substring(0, 9) + "...";
                holder.rank3Name.setText(name);
                holder.rank3Diamonds.setText(formatDiamonds(item3.getTotalSent()));
                
                Glide.with(context).load(item3.getProfilePic()).placeholder(R.drawable.ic_profile_placeholder).error(R.drawable.ic_profile_placeholder).into(holder.rank3Image);
                
                String frameUrl = item3.getActiveFrame();
                if (frameUrl != null && !frameUrl.isEmpty()) {
                    if (!frameUrl.startsWith("http")) frameUrl = ApiClient.getResolvedFrameUrl(frameUrl);
                    holder.rank3Frame.setVisibility(View.VISIBLE);
                    SVGAManager.getInstance(context).playAnimation(frameUrl, holder.rank3Frame, null);
                } else {
                    holder.rank3Frame.setVisibility(View.GONE);
                }
                
                holder.rank3LevelBadge.setVisibility(View.VISIBLE);
                String levelIcon = item3.getLevelIcon();
                if (item3.getLevel() >= 1 && levelIcon != null && !levelIcon.isEmpty()) {
                    holder.rank3UserLevelIcon.setVisibility(View.VISIBLE);
                    Glide.with(context).load(levelIcon).into(holder.rank3UserLevelIcon);
                } else {
                    holder.rank3UserLevelIcon.setVisibility(View.GONE);
                }
            } else {
                holder.rank3Name.setText("No User");
                holder.rank3Diamonds.setText("0");
                Glide.with(context).clear(holder.rank3Image);
                holder.rank3Image.setImageResource(R.drawable.ic_profile_placeholder);
                holder.rank3Frame.setVisibility(View.GONE);
                holder.rank3LevelBadge.setVisibility(View.VISIBLE);
                holder.rank3UserLevelIcon.setVisibility(View.GONE);
            }
            
            // Ranks four and up are copied into a new list, so the nested adapter holds a copy
            // rather than a view of the response list; each bind also installs a new adapter.
            List<VoiceRoomContributionRankingResponse.RankingItem> remainingList = new ArrayList<>();
            if (list != null && list.size() > 3) {
                remainingList.addAll(list.subList(3, list.size()));
            }
            LeaderboardListAdapter listAdapter = new LeaderboardListAdapter(context, remainingList);
            holder.rvLeaderboard.setAdapter(listAdapter);
        }

        /**
         * Values below 1000 print unchanged; larger ones are divided by 1000 and shown without
         * decimals when whole, else with one decimal. Examples: 999 gives "999", 2000 gives "2k",
         * 1200 gives "1.2k", and 1999 gives "2.0k" because 1.999 is not whole before rounding.
         */
        private String formatDiamonds(long value) {
            if (value < 1000) return String.valueOf(value);
            double d = (double) value / 1000.0;
            if (d == (int) d) return String.format(java.util.Locale.US, "%dk", (int) d);
            return String.format(java.util.Locale.US, "%.1fk", d);
        }

        @Override
        public int getItemCount() {
            // Three pages, matching the three tabs and the type mapping in onBindViewHolder.
            return 3; 
        }

        /**
         * Views for the three podium slots and the list of ranks from four onward, looked up once
         * per page view.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            
            CircleImageView rank1Image, rank2Image, rank3Image;
            SVGAImageView rank1Frame, rank2Frame, rank3Frame;
            ImageView rank1LevelBadge, rank2LevelBadge, rank3LevelBadge;
            ImageView rank1UserLevelIcon, rank2UserLevelIcon, rank3UserLevelIcon;
            TextView rank1Name, rank2Name, rank3Name;
            TextView rank1Diamonds, rank2Diamonds, rank3Diamonds;
            RecyclerView rvLeaderboard;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                rank1Image = itemView.findViewById(R.id.rank1Image);
                rank2Image = itemView.findViewById(R.id.rank2Image);
                rank3Image = itemView.findViewById(R.id.rank3Image);
                
                rank1Frame = itemView.findViewById(R.id.rank1Frame);
                rank2Frame = itemView.findViewById(R.id.rank2Frame);
                rank3Frame = itemView.findViewById(R.id.rank3Frame);
                
                rank1LevelBadge = itemView.findViewById(R.id.rank1LevelBadge);
                rank2LevelBadge = itemView.findViewById(R.id.rank2LevelBadge);
                rank3LevelBadge = itemView.findViewById(R.id.rank3LevelBadge);
                
                rank1UserLevelIcon = itemView.findViewById(R.id.rank1UserLevelIcon);
                rank2UserLevelIcon = itemView.findViewById(R.id.rank2UserLevelIcon);
                rank3UserLevelIcon = itemView.findViewById(R.id.rank3UserLevelIcon);
                
                rank1Name = itemView.findViewById(R.id.rank1Name);
                rank2Name = itemView.findViewById(R.id.rank2Name);
                rank3Name = itemView.findViewById(R.id.rank3Name);
                
                rank1Diamonds = itemView.findViewById(R.id.rank1Diamonds);
                rank2Diamonds = itemView.findViewById(R.id.rank2Diamonds);
                rank3Diamonds = itemView.findViewById(R.id.rank3Diamonds);
                
                rvLeaderboard = itemView.findViewById(R.id.rvLeaderboard);
                // The layout manager is set once here, and bindData only swaps adapters.
                if (rvLeaderboard != null) {
                    rvLeaderboard.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it keeps the context it is given for
     * inflating rows and loading images.
     */
    private static class LeaderboardListAdapter extends RecyclerView.Adapter<LeaderboardListAdapter.ViewHolder> {
        private final List<VoiceRoomContributionRankingResponse.RankingItem> list;
        private final Context context;

        public LeaderboardListAdapter(Context context, List<VoiceRoomContributionRankingResponse.RankingItem> list) {
            this.context = context;
            this.list = list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_leaderboard_live, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            VoiceRoomContributionRankingResponse.RankingItem item = list.get(position);

            // Row positions are offset by 4 because this list starts after the podium: position 0
            // shows "04", position 6 shows "10", and three-digit ranks print in full.
            holder.tvRank.setText(String.format(java.util.Locale.US, "%02d", position + 4));
            
            String name = item.getName();
            // The limit is longer here than on the podium: 20 characters plus "...".
            if (name != null && name.length() > 20) {
                name = name.substring(0, 20) + "...";
            }
            holder.tvName.setText(name);
            holder.tvDiamonds.setText(formatDiamonds(item.getTotalSent()));

            Glide.with(context)
                    .load(item.getProfilePic())
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .error(R.drawable.ic_profile_placeholder)
                    .into(holder.ivProfile);
                    
            String frameUrl = item.getActiveFrame();
            if (frameUrl != null && !frameUrl.isEmpty()) {
                if (!frameUrl.startsWith("http")) frameUrl = ApiClient.getResolvedFrameUrl(frameUrl);
                holder.ivFrame.setVisibility(android.view.View.VISIBLE);
                SVGAManager.getInstance(context).playAnimation(frameUrl, holder.ivFrame, null);
            } else {
                holder.ivFrame.setVisibility(android.view.View.GONE);
            }
            
            // The top-fan badge is always hidden in this list.
            holder.tvTopFanBadge.setVisibility(android.view.View.GONE);
            
            String iconUrl = item.getLevelIcon();
            if (item.getLevel() >= 1 && iconUrl != null && !iconUrl.isEmpty()) {
                holder.ivLevelIcon.setVisibility(android.view.View.VISIBLE);
                Glide.with(context).load(iconUrl).into(holder.ivLevelIcon);
            } else {
                holder.ivLevelIcon.setVisibility(android.view.View.GONE);
            }
            
            // The text badge depends only on level, unlike the icon above, which also needs a URL;
            // level 5 shows "Lv 5".
            if (item.getLevel() >= 1) {
                holder.tvLevelBadge.setVisibility(android.view.View.VISIBLE);
                holder.tvLevelBadge.setText("Lv " + item.getLevel());
            } else {
                holder.tvLevelBadge.setVisibility(android.view.View.GONE);
            }
            
            String gender = item.getGender();
            if (gender != null && !gender.isEmpty()) {
                holder.ivGenderIcon.setVisibility(android.view.View.VISIBLE);
                // Only "Female", in any letter case, selects female_icon; every other non-empty
                // value gets gender_icon, and a null or empty value hides the icon.
                if ("Female".equalsIgnoreCase(gender)) {
                    holder.ivGenderIcon.setImageResource(R.drawable.female_icon);
                } else {
                    holder.ivGenderIcon.setImageResource(R.drawable.gender_icon);
                }
            } else {
                holder.ivGenderIcon.setVisibility(android.view.View.GONE);
            }
            
            String country = item.getCountry();
            int flagRes = getCountryFlagResource(context, country);
            // A resource id of 0 means no drawable, so the flag view is hidden.
            if (flagRes != 0) {
                holder.ivCountryFlag.setVisibility(android.view.View.VISIBLE);
                holder.ivCountryFlag.setImageResource(flagRes);
            } else {
                holder.ivCountryFlag.setVisibility(android.view.View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty; bindData always passes a non-null list.
            return list == null ? 0 : list.size();
        }
        
        /**
         * Same rules and outputs as the page adapter's formatDiamonds, e.g. 1200 gives "1.2k".
         */
        private String formatDiamonds(long value) {
            if (value < 1000) return String.valueOf(value);
            double d = (double) value / 1000.0;
            if (d == (int) d) return String.format(java.util.Locale.US, "%dk", (int) d);
            return String.format(java.util.Locale.US, "%.1fk", d);
        }

        private int getCountryFlagResource(Context context, String countryName) {
            return 0;
        }

        /**
         * Views of one item_leaderboard_live row, looked up once when the holder is created.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvRank, tvName, tvTopFanBadge, tvLevelBadge, tvDiamonds;
            de.hdodenhof.circleimageview.CircleImageView ivProfile;
            com.opensource.svgaplayer.SVGAImageView ivFrame;
            ImageView ivLevelIcon, ivGenderIcon, ivCountryFlag;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvRank = itemView.findViewById(R.id.tvRank);
                tvName = itemView.findViewById(R.id.tvName);
                tvTopFanBadge = itemView.findViewById(R.id.tvTopFanBadge);
                tvLevelBadge = itemView.findViewById(R.id.tvLevelBadge);
                tvDiamonds = itemView.findViewById(R.id.tvDiamonds);
                ivProfile = itemView.findViewById(R.id.ivProfile);
                ivFrame = itemView.findViewById(R.id.ivFrame);
                ivLevelIcon = itemView.findViewById(R.id.ivLevelIcon);
                ivGenderIcon = itemView.findViewById(R.id.ivGenderIcon);
                ivCountryFlag = itemView.findViewById(R.id.ivCountryFlag);
            }
        }
    }
}
