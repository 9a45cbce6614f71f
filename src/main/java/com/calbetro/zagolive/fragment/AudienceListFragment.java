/*
 * Shows a room's audience under four tabs (All, Fun Club, Guardian, VIP) over a ViewPager2 with
 * four fixed pages; only page 0 has content, a list built from the audience ID list of the hosting
 * Voice_room_Activity. Tab clicks and page swipes both lead to updateTabUI, which clears the
 * styling on every tab and then paints the chosen tab and the bottom action bar. The list is
 * re-bound by calling notifyDataSetChanged on the pager adapter. That happens on resume, just
 * after the view is created, and whenever a local "ACTION_REFRESH_AUDIENCE" broadcast arrives
 * between onStart and onStop. A touch listener on the pager's inner RecyclerView decides, gesture
 * by gesture, whether the view above the pager may intercept touches.
 */
package com.calbetro.zagolive.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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
import com.calbetro.zagolive.adaptar.PartyAudienceAdapter;

import java.util.List;

public class AudienceListFragment extends Fragment {

    private LinearLayout allTab, funClubTab, guardianTab, vipTab;
    private TextView allTxt, funClubTxt, guardianTxt, vipTxt;
    private View bottomAreaContainer;
    private LinearLayout  bottomButtonArea;
    private TextView openVIPText;
    private ImageView funClubTag;

    private ViewPager2 viewPager;
    /**
     * Stays null when the pager view is missing or the host is not Voice_room_Activity; every use
     * checks for null, so refreshes then do nothing.
     */
    private AudiencePagerAdapter adapter;

    // Tab UI Update and Broadcast Receiver
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the IntentFilter registered in onStart; an intent with any other action is
            // ignored.
            if ("ACTION_REFRESH_AUDIENCE".equals(intent.getAction())) {
                refreshAudienceList();
            }
        }
    };

    /**
     * Returns early when the fragment is detached or the pager was not found. runOnUiThread runs
     * the block at once when already on the main thread and queues it otherwise, so callers on any
     * thread get the same result.
     */
    public void refreshAudienceList() {
        if (getActivity() == null || viewPager == null) return;
        getActivity().runOnUiThread(() -> {
            // এখানে সরাসরি adapter.notifyDataSetChanged() ব্যবহার করাই যথেষ্ট
            if (adapter != null) {
                // Rebinding every page makes onBindViewHolder for page 0 read the activity's
                // audience ID list again. requestLayout then asks the pager to measure itself
                // again.
                adapter.notifyDataSetChanged();

                // ViewPager2-কে জোর করে রিলেয়ার্ট করার জন্য
                viewPager.requestLayout();
                Log.d("AudienceFragment", "Audience list refreshed and layout requested.");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // প্রতিবার ফ্র্যাগমেন্ট ভিজিবল হওয়ার সময় ডাটা নিশ্চিত করতে
        refreshAudienceList();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_audience_list, container, false);

        allTab = view.findViewById(R.id.allTab);
        funClubTab = view.findViewById(R.id.funClubTab);
        guardianTab = view.findViewById(R.id.guardianTab);
        vipTab = view.findViewById(R.id.vipTab);

        allTxt = view.findViewById(R.id.allTxt);
        funClubTxt = view.findViewById(R.id.funClubTxt);
        guardianTxt = view.findViewById(R.id.guardianTxt);
        vipTxt = view.findViewById(R.id.vipTxt);

        bottomAreaContainer = view.findViewById(R.id.bottomAreaContainerId);
        bottomButtonArea = view.findViewById(R.id.bottomButtonAreaId);
        openVIPText = view.findViewById(R.id.openVIPTextAreaId);
        funClubTag = view.findViewById(R.id.funClubTagId);

        viewPager = view.findViewById(R.id.viewPagerAudience);

        // Page 0 casts the activity to Voice_room_Activity to read its audience list, so the pager
        // is wired only for that host.
        if (viewPager != null && getActivity() instanceof Voice_room_Activity) {
            adapter = new AudiencePagerAdapter();
            viewPager.setAdapter(adapter);

            // Swipes update the tab styling through this callback; clicks call updateTabUI
            // directly.
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    updateTabUI(position);
                }
            });

            // With four pages, a limit of 3 on each side keeps every page attached, so switching
            // tabs need not rebind page 0.
            viewPager.setOffscreenPageLimit(3);
            // Attaches gesture handling to the pager's internal RecyclerView, which ViewPager2
            // holds as its first child.
            fixNestedScroll(viewPager);
        }

        // Tab Click Listeners
        if (allTab != null)
            allTab.setOnClickListener(v -> {
                // Jumps to the page without animation. updateTabUI is called here as well, because
                // selecting the page that is already current does not fire onPageSelected, and
                // because the pager may be null.
                if (viewPager != null) viewPager.setCurrentItem(0, false);
                updateTabUI(0);
            });

        if (funClubTab != null)
            funClubTab.setOnClickListener(v -> {
                if (viewPager != null) viewPager.setCurrentItem(1, false);
                updateTabUI(1);
            });

        if (guardianTab != null)
            guardianTab.setOnClickListener(v -> {
                if (viewPager != null) viewPager.setCurrentItem(2, false);
                updateTabUI(2);
            });

        if (vipTab != null)
            vipTab.setOnClickListener(v -> {
                if (viewPager != null) viewPager.setCurrentItem(3, false);
                updateTabUI(3);
            });


        // Paints the All tab as selected at creation, even when the pager was not set up.
        updateTabUI(0);

        if (viewPager != null) {
            // Two deferred rebinds. post runs once the current message-queue work is done, after
            // the view is attached. postDelayed repeats the rebind after 150 ms through
            // refreshAudienceList, which also requests layout.
            viewPager.postDelayed(this::refreshAudienceList, 150);
            viewPager.post(() -> {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Broadcast refreshes are received only while the fragment is started; this call and the
        // unregister in onStop must stay paired.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(refreshReceiver, new IntentFilter("ACTION_REFRESH_AUDIENCE"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(refreshReceiver);
    }



    /**
     * A gesture starts on ACTION_DOWN, which blocks interception by v.getParent().getParent(): the
     * RecyclerView's parent is the ViewPager2, so this is the view above the pager. Once movement
     * passes the touch slop, the gesture is classed as horizontal or vertical. It keeps that class
     * until the next down. Up or cancel allows interception again. If the first child is not a
     * RecyclerView, nothing is attached.
     */
    private void fixNestedScroll(ViewPager2 childViewPager) {
        View child = childViewPager.getChildAt(0);
        if (child instanceof RecyclerView) {

            // চাইল্ড RecyclerView এর OnTouchListener সেট করা
            child.setOnTouchListener(new View.OnTouchListener() {
                private float startX, startY;
                // TOUCH_SLOP: ドラッグとタップを区別するための最小ドラッグ距離
                private final int TOUCH_SLOP = ViewConfiguration.get(child.getContext()).getScaledTouchSlop();
                // Set once movement passes the slop and reset on down, up and cancel, so the
                // direction is decided only once per gesture.
                private boolean isScrolling = false;
                private boolean isHorizontal = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getRawX();
                            startY = event.getRawY();
                            isScrolling = false;
                            isHorizontal = false;

                            // チャイルドがタッチイベントを受け取ったことを親に伝えます（重要）
                            v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // スクロール終了/キャンセル時に、親のインターセプトを許可するように戻します
                            v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                            isScrolling = false;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (!isScrolling) {
                                // Raw screen coordinates are measured from the down point.
                                // Example: with a slop of 8 px, a move of 12 px across and 5 px
                                // down sets isScrolling, and the gesture is horizontal because 12
                                // > 5.
                                float diffX = Math.abs(event.getRawX() - startX);
                                float diffY = Math.abs(event.getRawY() - startY);

                                if (diffX > TOUCH_SLOP || diffY > TOUCH_SLOP) {
                                    isScrolling = true;
                                    isHorizontal = diffX > diffY; // X軸の移動量が大きい場合を水平スクロールとみなす
                                }
                            }

                            if (isScrolling) {
                                if (isHorizontal) {
                                    // --- 水平スクロール処理 (ViewPager2スワイプ) ---

                                    float diffX = event.getRawX() - startX;
                                    // The diffX just above is signed: positive means the finger is
                                    // now to the right of where it went down.
                                    int currentItem = childViewPager.getCurrentItem();
                                    int itemCount = (childViewPager.getAdapter() != null) ?
                                            childViewPager.getAdapter().getItemCount() : 0;

                                    // ViewPager2の端にいる場合、親（NestedScrollView/SlidingLayer）のスクロールを許可し、
                                    // RecyclerViewのタッチ処理を無効にします。これにより、親がスワイプを処理できます。
                                    boolean parentShouldScroll = false;

                                    // Example with 4 pages: on page 0 with diffX = +30, or on page
                                    // 3 (itemCount - 1) with diffX = -30, the parent may
                                    // intercept. Every other case keeps interception blocked. With
                                    // no adapter, itemCount is 0, so the second test compares
                                    // against -1 and never matches.
                                    if (diffX > 0 && currentItem == 0) {
                                        // 最初のページで右へスワイプ: 親に許可
                                        parentShouldScroll = true;
                                    } else if (diffX < 0 && currentItem == itemCount - 1) {
                                        // 最後のページで左へスワイプ: 親に許可
                                        parentShouldScroll = true;
                                    }

                                    // 親がスクロールすべきと判断した場合のみ、子のインターセプトを解除
                                    if (parentShouldScroll) {
                                        v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                                    } else {
                                        // ViewPager2がスワイプ可能な領域内であれば、子がタッチイベントを占有
                                        v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                                    }

                                } else {
                                    // --- 垂直スクロール処理 ---

                                    // 垂直方向のスクロールでも、親のインターセプトを禁止します。
                                    v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                                }
                            }
                            break;
                    }
                    return false; // イベントはchildViewPager（親）によって処理される必要があるため false を返す
                }
            });
        }
    }

    /**
     * resetTabs runs first, so only the selected tab keeps a highlight. The bottom bar is hidden
     * for position 0 and shown for the others. The fun club tag is hidden, then shown again only
     * for position 1. A position outside 0–3 leaves every tab reset and the bottom bar visible.
     * The fragment must be attached, because getResources() goes through its context.
     */
    private void updateTabUI(int position) {
        resetTabs();

        if (bottomAreaContainer != null) {
            // Positions 1–3 also set this to VISIBLE inside their own cases, so position 0 is the
            // only one that hides the bar.
            bottomAreaContainer.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }

        if (funClubTag != null) funClubTag.setVisibility(View.GONE);

        switch (position) {
            case 0:
                // All Tab
                if (allTab != null) allTab.setBackgroundResource(R.drawable.audience_all_tab_bg);
                if (allTxt != null)
                    allTxt.setTextColor(getResources().getColor(R.color.text_color, null));
                if (viewPager != null) {
                    viewPager.setVisibility(View.VISIBLE);
                    // Also keeps the pager on the tab's page when this is called from a click.
                    viewPager.setCurrentItem(0, false);
                }
                break;

            case 1:
                // Fun Club Tab
                if (funClubTab != null)
                    funClubTab.setBackgroundResource(R.drawable.audience_fun_club_tab_bg);
                if (funClubTxt != null)
                    funClubTxt.setTextColor(getResources().getColor(R.color.text_color_day, null));
                if (viewPager != null) {
                    viewPager.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(1, false);
                }
                if (bottomAreaContainer != null) bottomAreaContainer.setVisibility(View.VISIBLE);
                if (bottomButtonArea != null)
                    bottomButtonArea.setBackgroundResource(R.drawable.audience_fun_club_button_bg);
                if (openVIPText != null) {
                    // The bottom button's label and text color change with the tab; the fun club
                    // case uses the day text color while Guardian and VIP use white.
                    openVIPText.setText("Join Fun Club( 100 💎) ");
                    openVIPText.setTextColor(getResources().getColor(R.color.text_color_day, null));
                }
                if (funClubTag != null) funClubTag.setVisibility(View.VISIBLE);
                break;

            case 2:
                // Guardian Tab
                if (guardianTab != null)
                    guardianTab.setBackgroundResource(R.drawable.audience_guardian_tab_bg);
                if (guardianTxt != null)
                    guardianTxt.setTextColor(getResources().getColor(R.color.text_color_day, null));
                if (viewPager != null) {
                    viewPager.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(2, false);
                }
                if (bottomAreaContainer != null) bottomAreaContainer.setVisibility(View.VISIBLE);
                if (bottomButtonArea != null)
                    bottomButtonArea.setBackgroundResource(R.drawable.audience_guardian_button_bg);
                if (openVIPText != null) {
                    openVIPText.setText("Open Guardian");
                    openVIPText.setTextColor(getResources().getColor(R.color.white, null));
                }
                break;

            case 3:
                // VIP Tab
                if (vipTab != null) vipTab.setBackgroundResource(R.drawable.audience_vip_tab_bg);
                if (vipTxt != null)
                    vipTxt.setTextColor(getResources().getColor(R.color.text_color_day, null));
                if (viewPager != null) {
                    viewPager.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(3, false);
                }
                if (bottomAreaContainer != null) bottomAreaContainer.setVisibility(View.VISIBLE);
                if (bottomButtonArea != null)
                    bottomButtonArea.setBackgroundResource(R.drawable.audience_vip_button_bg);
                if (openVIPText != null) {
                    openVIPText.setText("Open VIP");
                    openVIPText.setTextColor(getResources().getColor(R.color.white, null));
                }
                break;
        }
    }

    /**
     * Removes every tab background and sets every label to body_text, so updateTabUI only has to
     * paint the one selected tab.
     */
    private void resetTabs() {
        if (allTab != null) allTab.setBackground(null);
        if (funClubTab != null) funClubTab.setBackground(null);
        if (guardianTab != null) guardianTab.setBackground(null);
        if (vipTab != null) vipTab.setBackground(null);

        int defaultTextColor = getResources().getColor(R.color.body_text, null);
        if (allTxt != null) allTxt.setTextColor(defaultTextColor);
        if (funClubTxt != null) funClubTxt.setTextColor(defaultTextColor);
        if (guardianTxt != null) guardianTxt.setTextColor(defaultTextColor);
        if (vipTxt != null) vipTxt.setTextColor(defaultTextColor);
    }


    /**
     * Four fixed pages, one per tab index 0–3.
     */
    private class AudiencePagerAdapter extends RecyclerView.Adapter<AudiencePagerAdapter.ViewHolder> {

        // অ্যাডাপ্টারটি ViewPager2-এর জন্য
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // শুধুমাত্র 'All' ট্যাবের জন্য লেআউট ইনফ্লেট করা হচ্ছে
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_audience_all, parent, false);
            } else {
                // Pages 1–3 are empty placeholders. ViewPager2 requires pages that fill it, which
                // is why MATCH_PARENT layout params are set.
                view = new View(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Only page 0 binds. Each rebind reads activity.getAudienceIdList() again: a null or
            // empty list shows noMoreArea and hides the RecyclerView, and otherwise the reverse.
            if (position == 0) {
                RecyclerView rv = holder.itemView.findViewById(R.id.rvAudienceAll);
                View noMoreArea = holder.itemView.findViewById(R.id.noMoreAreaID);

                if (rv != null && getActivity() instanceof Voice_room_Activity) {
                    Voice_room_Activity activity = (Voice_room_Activity) getActivity();

                    // 🔹 ID লিস্ট সরাসরি নেওয়া (ঘরের মেম্বার আইডি)
                    List<String> currentUsers = activity.getAudienceIdList();

                    Log.d("AudienceFragment", "Binding All Tab, Activity Users: "
                            + (currentUsers != null ? currentUsers.size() : 0));

                    if (currentUsers != null && currentUsers.size() > 0) {
                        if (noMoreArea != null) noMoreArea.setVisibility(View.GONE);
                        rv.setVisibility(View.VISIBLE);

                        if (rv.getLayoutManager() == null) {
                            rv.setLayoutManager(new LinearLayoutManager(getContext()));
                        }

                        // The inner adapter is created from the first non-empty list. Later
                        // rebinds pass it no new list: they re-attach it when the RecyclerView
                        // holds a different adapter (as when page 0's view is re-created) and call
                        // notifyDataSetChanged.
                        if (innerAdapter == null) {
                            innerAdapter = new PartyAudienceAdapter(getContext(), currentUsers);
                            rv.setAdapter(innerAdapter);
                        } else {
                            if (rv.getAdapter() != innerAdapter) {
                                rv.setAdapter(innerAdapter);
                            }
                            innerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (noMoreArea != null) noMoreArea.setVisibility(View.VISIBLE);
                        rv.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Held by the pager adapter rather than the view holder, so it lasts across re-created
         * page-0 views.
         */
        private PartyAudienceAdapter innerAdapter;

        @Override
        public int getItemViewType(int position) {
            // Using the position as the view type gives each page its own type. Holders are
            // therefore never reused across pages, and only type 0 inflates the All layout.
            return position;
        }

        @Override
        public int getItemCount() {
            // Matches the tab indices 0–3 used by the click listeners and updateTabUI;
            // fixNestedScroll's last-page test also reads this count.
            return 4;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ViewHolder(View itemView) {
                super(itemView);
            }
        }

    }

}
