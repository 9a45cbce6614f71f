/*
 * Voice-room home screen: a notification bell with an unread dot, a ranking slider, a leaderboard
 * sheet, and a two-column grid of room cards filtered by three tabs. Selecting a tab stores its
 * index in audioTab, updates the empty-state text and tab styling, then reloads rooms. Loads also
 * run at view creation and on each resume. Each load remembers the tab it was made for, so a late
 * reply for a tab no longer shown is dropped. onDestroyView stops the sliders and nulls the view
 * references, and the callbacks check isAdded or those nulls before touching views.
 */
package com.calbetro.zagolive.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.Notifications_Activity;
import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.adaptar.RoomCardAdapter;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.NotificationApi;
import com.calbetro.zagolive.network.model.NotificationModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.room.RoomRepository;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Audio_Fragment extends Fragment {

    /** Maps the visible tab (0..2) to a backend category slug. */
    private static final String[] AUDIO_FILTERS = {"VOICE", "PK", "FOLLOWING"};
    /**
     * Index of the selected tab; it is read by bindEmptyState, paintAudioTabs and loadVoiceRooms,
     * and indexes AUDIO_FILTERS.
     */
    private int audioTab = 0;

    private View unreadDot;
    private RecyclerView voiceList;
    private View voiceEmpty;
    private RoomCardAdapter roomAdapter;
    private RoomRepository roomRepo;

    private LinearLayout[] audioTabCards;
    private ImageView[] audioTabIcons;
    private TextView[] audioTabTexts;

    private HomeSliders sliders;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_audio_, container, false);

        unreadDot = v.findViewById(R.id.notificationUnredCircleId);
        if (unreadDot != null) unreadDot.setVisibility(View.GONE);

        View bell = v.findViewById(R.id.notificationAreaId);
        if (bell != null) {
            bell.setOnClickListener(x -> startActivity(
                    new Intent(requireContext(), Notifications_Activity.class)));
        }

        ImageView postBtn = v.findViewById(R.id.postId);
        if (postBtn != null) {
            postBtn.setOnClickListener(x -> Toast.makeText(
                    requireActivity(), "Coming soon", Toast.LENGTH_SHORT).show());
        }

        ImageView topGifterId = v.findViewById(R.id.topGifterId);
        if (topGifterId != null) {
            topGifterId.setOnClickListener(x ->
                    LeaderboardSheet.newInstance().show(getChildFragmentManager(), "leaderboard"));
        }

        // start is called once here; load runs again on every resume, and stop runs in
        // onDestroyView.
        sliders = new HomeSliders(null, null, v.findViewById(R.id.userRankingPagerId));
        sliders.start();

        roomRepo = new RoomRepository(requireContext());

        voiceList = v.findViewById(R.id.voiceRoomListId);
        voiceEmpty = v.findViewById(R.id.voiceRoomEmptyId);
        // Called before the first load, so the empty block already carries the text for the
        // current tab.
        bindEmptyState();
        if (voiceList != null) {
            roomAdapter = new RoomCardAdapter(new RoomCardAdapter.OnRoomClick() {
                @Override public void onRoomClick(RoomModels.RoomListItem item) {
                    Voice_room_Activity.open(requireContext(), item.id);
                }
                @Override public void onRoomLongClick(RoomModels.RoomListItem item) { }
            });
            voiceList.setLayoutManager(new GridLayoutManager(requireContext(), 2));
            // The grid is kept out of nested scrolling, and with no item animator, replacing the
            // list does not animate.
            voiceList.setNestedScrollingEnabled(false);
            voiceList.setItemAnimator(null);
            voiceList.setAdapter(roomAdapter);
        }

        setupAudioTabs(v);

        loadVoiceRooms();

        return v;
    }

    private void setupAudioTabs(View root) {
        audioTabCards = new LinearLayout[]{
                root.findViewById(R.id.layoutNearby),
                root.findViewById(R.id.pkBattleId),
                root.findViewById(R.id.layoutExplore)
        };
        audioTabIcons = new ImageView[]{
                root.findViewById(R.id.imgAll),
                root.findViewById(R.id.imgPKBattle),
                root.findViewById(R.id.imgFollowing)
        };
        audioTabTexts = new TextView[]{
                root.findViewById(R.id.txtAll),
                root.findViewById(R.id.txtPKBattle),
                root.findViewById(R.id.txtFollowing)
        };

        // Tabs whose card is missing get no listener. Clicking the active tab does nothing.
        // Otherwise audioTab is set before loadVoiceRooms, because the load captures the tab it is
        // made for.
        for (int i = 0; i < audioTabCards.length; i++) {
            final int tab = i;
            if (audioTabCards[i] == null) continue;
            audioTabCards[i].setOnClickListener(v1 -> {
                if (audioTab == tab) return;
                audioTab = tab;
                bindEmptyState();
                paintAudioTabs();
                loadVoiceRooms();
            });
        }
        paintAudioTabs();
    }

    private void paintAudioTabs() {
        // requireContext throws when the fragment is detached, hence the isAdded guard.
        if (audioTabCards == null || !isAdded()) return;
        int selectedText = ContextCompat.getColor(requireContext(), R.color.homeTabSelectedColor);
        int unselectedText = ContextCompat.getColor(requireContext(), R.color.homeTabDeSelectedColor);
        int selectedIcon = ContextCompat.getColor(requireContext(), R.color.homeTabSelectedTintColor);
        int unselectedIcon = ContextCompat.getColor(requireContext(), R.color.homeTabDeSelectedTintColor);

        for (int i = 0; i < audioTabCards.length; i++) {
            boolean selected = (i == audioTab);

            if (audioTabCards[i] != null) {
                audioTabCards[i].setBackgroundResource(selected
                        ? R.drawable.home_page_top_selected_card
                        : R.drawable.home_page_top_unselected_card);
            }

            ImageView iv = audioTabIcons[i];
            if (iv != null) {
                // The PK icon keeps its own colors, while the other icons are tinted by selection.
                if (iv.getId() == R.id.imgPKBattle) {
                    iv.clearColorFilter();
                } else {
                    iv.setColorFilter(selected ? selectedIcon : unselectedIcon);
                }
            }

            TextView tv = audioTabTexts[i];
            if (tv != null) {
                tv.setTextColor(selected ? selectedText : unselectedText);
                // Building from the current typeface keeps the font family and switches only
                // between bold and normal.
                tv.setTypeface(Typeface.create(tv.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL));
            }
        }
    }

    /** Shows the empty-state block that matches the active tab. */
    private void bindEmptyState() {
        // The casts below assume that the empty block contains a title, a subtitle and an icon
        // view.
        if (voiceEmpty == null) return;
        int title;
        int sub;
        switch (audioTab) {
            case 1: title = R.string.no_party_pk; sub = R.string.no_party_pk_sub; break;
            case 2: title = R.string.no_party_following; sub = R.string.no_rooms_following_sub; break;
            default: title = R.string.no_party_all; sub = R.string.no_party_all_sub; break;
        }
        ((TextView) voiceEmpty.findViewById(R.id.emptyTitleId)).setText(title);
        ((TextView) voiceEmpty.findViewById(R.id.emptySubtitleId)).setText(sub);
        ((ImageView) voiceEmpty.findViewById(R.id.emptyIconId)).setImageResource(R.drawable.ic_empty_party);
    }

    private void loadVoiceRooms() {
        // Both fields are null after onDestroyView, so a load requested then does nothing.
        if (roomRepo == null || roomAdapter == null) return;
        final int forTab = audioTab;
        RoomRepository.Result<RoomModels.RoomListResponse> cb = new RoomRepository.Result<RoomModels.RoomListResponse>() {
            @Override public void onSuccess(RoomModels.RoomListResponse data) {
                // Example: a load starts for tab 1 and the user switches to tab 2 before it
                // returns; forTab 1 != audioTab 2, so the reply is discarded. Errors are ignored,
                // so the previous list stays.
                if (!isAdded() || roomAdapter == null || forTab != audioTab) return;
                // Null data passes null to replace. The list and the empty block then toggle on
                // roomAdapter.isEmpty().
                roomAdapter.replace(data == null ? null : data.rooms);
                boolean empty = roomAdapter.isEmpty();
                if (voiceList != null) voiceList.setVisibility(empty ? View.GONE : View.VISIBLE);
                if (voiceEmpty != null) voiceEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
            @Override public void onError(String msg) { }
        };
        // Tab 0 uses the overload without a filter. Tabs 1 and 2 pass AUDIO_FILTERS ("PK" or
        // "FOLLOWING") together with "VOICE". Both request page 1 with 20 rooms.
        if (audioTab == 0) {
            roomRepo.list("VOICE", 1, 20, cb);
        } else {
            roomRepo.list(AUDIO_FILTERS[audioTab], "VOICE", 1, 20, cb);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, after onCreateView has already started one
        // load; the forTab check applies to both replies.
        refreshUnreadDot();
        if (sliders != null) sliders.load();
        loadVoiceRooms();
    }

    private void refreshUnreadDot() {
        if (unreadDot == null || !isAdded()) return;
        ApiClient.get(requireContext()).create(NotificationApi.class).unreadCount()
                .enqueue(new Callback<NotificationModels.CountResponse>() {
                    @Override public void onResponse(Call<NotificationModels.CountResponse> c,
                                                     Response<NotificationModels.CountResponse> r) {
                        if (!isAdded() || unreadDot == null) return;
                        // The dot shows only for a successful response whose count is above 0. A
                        // failed call leaves the dot as it was.
                        boolean has = r.isSuccessful() && r.body() != null && r.body().count > 0;
                        unreadDot.setVisibility(has ? View.VISIBLE : View.GONE);
                    }
                    @Override public void onFailure(Call<NotificationModels.CountResponse> c, Throwable t) { }
                });
    }

    @Override
    public void onDestroyView() {
        // Sliders are stopped before the reference is dropped. Nulling the other fields makes
        // pending callbacks and later loads return early.
        if (sliders != null) sliders.stop();
        sliders = null;
        unreadDot = null;
        voiceList = null;
        voiceEmpty = null;
        roomAdapter = null;
        roomRepo = null;
        super.onDestroyView();
    }
}
