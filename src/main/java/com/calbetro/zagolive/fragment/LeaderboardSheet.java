/*
 * Shows a bottom sheet with a strip of tabs, a three-place podium and a ranked list, and fetches
 * one leaderboard per tab. Setup wires the list, a fling detector and the tab strip, then selects
 * the starting tab. Every later selection, by tap or fling, goes through selectTab, which restyles
 * and centers the tabs, swaps in an adapter for the tab's mode and starts a request. The field
 * current is shared state: callbacks for any other tab are dropped, and the podium reads it to
 * choose its extra lines. Loader, empty box and content are toggled so that only one of them shows
 * at a time.
 */
package com.calbetro.zagolive.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.LeaderboardAdapter;
import com.calbetro.zagolive.decoration.DecorationView;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.LeaderboardApi;
import com.calbetro.zagolive.network.model.LeaderboardModels;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Leaderboard sheet. Reseller and rewardable tabs are hidden (visible = false) but kept
 * in the enum so endpoint + adapter wiring stays intact.
 */
public class LeaderboardSheet extends BottomSheetDialogFragment {

    /** visible: false hides a tab from the switcher but keeps its endpoint + adapter wiring. */
    private enum Tab {
        /**
         * Declaration order sets both the order of the tab strip and the order stepTab walks. Only
         * constants with visible true get a tab, so no path in this class selects the other three,
         * although load and modeOf still handle them.
         */
        HOST        ("Top Host",            true),
        AGENCY      ("Top Agency",          true),
        RESELLER    ("Top Reseller",        false),
        GIFTER      ("Top Gifter",          true),
        REWARD_GIFTER ("Rewardable Gifters", false),
        REWARD_HOST ("Rewardable Hosts",    false);

        final String  title;
        final boolean visible;

        Tab(String t, boolean v) { title = t; visible = v; }
    }

    /**
     * Holds the visible tabs in declaration order (HOST, AGENCY, GIFTER), computed once when the
     * class loads. At least one constant must stay visible, because the initializer of current
     * falls back to SHOWN[0].
     */
    private static final Tab[] SHOWN = shown();
    private static Tab[] shown() {
        List<Tab> out = new ArrayList<>();
        for (Tab t : Tab.values()) if (t.visible) out.add(t);
        return out.toArray(new Tab[0]);
    }

    /** Tab selected when the sheet opens (falls back to the first visible tab). */
    private static final Tab DEFAULT_TAB = Tab.GIFTER;

    /**
     * Starts at GIFTER because it is visible. The response callbacks compare against this field to
     * discard stale results, and bindColumn derives its mode from it.
     */
    private Tab    current = DEFAULT_TAB.visible ? DEFAULT_TAB : SHOWN[0];
    private HorizontalScrollView tabScroll;
    private LinearLayout         tabBar;
    private ProgressBar          loader;
    private View                 emptyBox;
    private RecyclerView         listView;
    private LeaderboardAdapter   adapter;
    /**
     * Fed by touch listeners on the content scroll view and the empty box; it never consumes the
     * events itself.
     */
    private GestureDetector      swipeDetector;

    public static LeaderboardSheet newInstance() { return new LeaderboardSheet(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog attaches the returned view itself.
        return inflater.inflate(R.layout.sheet_leaderboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Transparent sheet container so the layout's own background shows.
        if (getDialog() != null && getDialog().getWindow() != null) {
            View bottomSheet = (View) view.getParent();
            if (bottomSheet != null) {
                bottomSheet.setBackground(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        tabScroll = view.findViewById(R.id.tabScroll);
        tabBar    = view.findViewById(R.id.tabBar);
        loader    = view.findViewById(R.id.loader);
        emptyBox  = view.findViewById(R.id.emptyBox);
        listView  = view.findViewById(R.id.listView);

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setHasFixedSize(false);
        // This plain adapter is replaced almost at once by selectTab with one matching the
        // starting tab's mode. Until then it keeps the list attached to an adapter.
        adapter = new LeaderboardAdapter(LeaderboardAdapter.MODE_PLAIN);
        listView.setAdapter(adapter);

        // Order matters: setupSwipe needs emptyBox already found, and buildTabs must fill tabBar
        // before selectTab searches its children to highlight and center the chosen tab.
        setupSwipe(view);
        buildTabs();
        selectTab(current, view);
    }

    // ---------------------- left/right swipe navigation ----------------------
    private void setupSwipe(View root) {
        swipeDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Either event can be null, for example when the detector never saw the down
                // event, and such a fling is ignored.
                if (e1 == null || e2 == null) return false;
                float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
                // A fling changes tab only when it is mostly horizontal, travels more than 60 dp
                // and moves faster than 200 px/s horizontally. At density 2.0, dx = -150, dy = 40,
                // vx = -900 passes all three checks (150 > 40, 150 > 120, 900 > 200) and steps to
                // the next tab.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > dp(60)
                        && Math.abs(vx) > 200) {
                    if (dx < 0) stepTab(1);   // swipe left  -> next tab
                    else        stepTab(-1);  // swipe right -> previous tab
                    return true;
                }
                return false;
            }
        });
        // Returning false lets scrolling and clicks proceed normally; the detector only observes.
        // emptyBox gets the same listener so swipes still work while the content is hidden.
        View.OnTouchListener feed = (v, ev) -> { swipeDetector.onTouchEvent(ev); return false; };
        root.findViewById(R.id.contentScroll).setOnTouchListener(feed);
        emptyBox.setOnTouchListener(feed);
    }

    /**
     * If current is not found in SHOWN, at stays 0. With current = GIFTER at index 2, dir +1 gives
     * 3, which is out of range, so nothing happens; dir -1 gives AGENCY.
     */
    private void stepTab(int dir) {
        int at = 0;
        for (int k = 0; k < SHOWN.length; k++) if (SHOWN[k] == current) { at = k; break; }
        int i = at + dir;
        if (i < 0 || i >= SHOWN.length) return;   // no wrap at the ends
        selectTab(SHOWN[i], getView());
    }

    // ---------------------------------------------------------------- Tabs
    private void buildTabs() {
        // Clearing first means a repeated call rebuilds the strip instead of appending duplicate
        // tabs.
        tabBar.removeAllViews();
        for (Tab t : SHOWN) {
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 0, 0, dp(6));
            // Zero width with weight 1 splits the bar equally among the visible tabs.
            tab.setLayoutParams(new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView label = new TextView(getContext());
            label.setText(t.title);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(1);
            label.setTextSize(14f);
            // The label must stay child 0 and the underline child 1, because highlightTab reads
            // them back by index.
            tab.addView(label);

            View underline = new View(getContext());
            LinearLayout.LayoutParams ulp =
                    new LinearLayout.LayoutParams(dp(40), dp(3));
            ulp.topMargin = dp(6);
            ulp.gravity = Gravity.CENTER_HORIZONTAL;
            underline.setLayoutParams(ulp);
            GradientDrawable line = new GradientDrawable();
            // Every underline gets the selected color; highlightTab shows only the current tab's
            // underline.
            line.setColor(ContextCompat.getColor(requireContext(), R.color.lbTabSelected));
            line.setCornerRadius(dp(2));
            underline.setBackground(line);
            tab.addView(underline);

            // The tag carries the Tab itself. The click listener, highlightTab and
            // centerSelectedTab match it against current by identity.
            tab.setTag(t);
            tab.setOnClickListener(v -> selectTab((Tab) v.getTag(), getView()));
            tabBar.addView(tab);
        }
    }

    /**
     * Unselected underlines become INVISIBLE rather than GONE, so they keep their space and the
     * tab heights never change between selections.
     */
    private void highlightTab() {
        int gold = ContextCompat.getColor(requireContext(), R.color.lbTabSelected);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) tabBar.getChildAt(i);
            boolean sel = tab.getTag() == current;
            TextView label = (TextView) tab.getChildAt(0);
            View underline = tab.getChildAt(1);
            label.setTextColor(sel ? gold : 0xFFFFFFFF);
            label.setTypeface(null, sel ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            underline.setVisibility(sel ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * A new adapter is built on every call, even when the same tab is reselected. This clears the
     * old rows at once and makes the row layout match the tab's mode before the new data arrives.
     */
    private void selectTab(Tab t, View root) {
        current = t;
        highlightTab();
        centerSelectedTab();
        int mode = modeOf(t);
        adapter = new LeaderboardAdapter(mode);
        listView.setAdapter(adapter);
        load(t, root != null ? root : getView());
    }

    /** Scrolls the tab strip horizontally so the selected tab sits in the middle. */
    private void centerSelectedTab() {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            View tab = tabBar.getChildAt(i);
            if (tab.getTag() == current) {
                // Posting defers the work until after layout, so getLeft and the widths are
                // measured values rather than zero on first open.
                tab.post(() -> {
                    // Places the tab's center at the center of the scroll view. With a 1080 px
                    // scroll width, a 360 px tab and a tab left of 720: 720 - (1080 - 360) / 2 =
                    // 360. Tabs near the start would give a negative target, which is clamped to
                    // 0.
                    int target = tab.getLeft()
                            - (tabScroll.getWidth() - tab.getWidth()) / 2;
                    if (target < 0) target = 0;
                    tabScroll.smoothScrollTo(target, 0);
                });
                return;
            }
        }
    }

    // ---------------------------------------------------------------- Load
    private void load(Tab t, View root) {
        // Returns without any request when the view or context is gone, for example when the sheet
        // has been dismissed.
        if (root == null || getContext() == null) return;
        showLoading(root);

        LeaderboardApi api = ApiClient.get(getContext()).create(LeaderboardApi.class);
        Call<LeaderboardModels.Response> call;
        switch (t) {
            case HOST:           call = api.hosts();              break;
            case AGENCY:         call = api.agencies();           break;
            case RESELLER:       call = api.resellers();          break;
            case REWARD_GIFTER:  call = api.rewardableGifters();  break;
            case REWARD_HOST:    call = api.rewardableHosts();    break;
            // The default branch is needed for call to be definitely assigned, because Java does
            // not treat an enum switch statement as exhaustive. It also makes GIFTER the choice
            // for any unlisted constant.
            case GIFTER:
            default:             call = api.gifters();            break;
        }
        call.enqueue(new Callback<LeaderboardModels.Response>() {
            @Override public void onResponse(Call<LeaderboardModels.Response> c,
                                             Response<LeaderboardModels.Response> res) {
                // The fragment may have been detached while the request was in flight, and the
                // views must not be touched then.
                if (!isAdded() || getView() == null) return;
                // t is the tab this request was made for. If the user picks HOST and then GIFTER
                // before HOST answers, the late HOST response is ignored here.
                if (t != current) return; // user moved on
                // A non-2xx status or an empty body shows the same empty state as a network
                // failure.
                if (res.isSuccessful() && res.body() != null) {
                    bind(res.body(), getView());
                } else {
                    showEmpty(getView());
                }
            }
            @Override public void onFailure(Call<LeaderboardModels.Response> c, Throwable e) {
                if (!isAdded() || getView() == null) return;
                if (t != current) return;
                showEmpty(getView());
            }
        });
    }

    /** Adapter mode: 1 = host, 2 = agency, 0 = everything else. */
    private static int modeOf(Tab t) {
        // REWARD_HOST shares the host layout with HOST.
        if (t == Tab.HOST || t == Tab.REWARD_HOST) return LeaderboardAdapter.MODE_HOST;
        if (t == Tab.AGENCY)        return LeaderboardAdapter.MODE_AGENCY;
        return LeaderboardAdapter.MODE_PLAIN;
    }

    /**
     * The empty state is shown only when both the podium and the list are null or empty; a
     * response with podium entries alone still shows the content.
     */
    private void bind(LeaderboardModels.Response data, View root) {
        List<LeaderboardModels.Entry> top = data.top;
        List<LeaderboardModels.Entry> list = data.list;
        boolean hasTop  = top  != null && !top.isEmpty();
        boolean hasList = list != null && !list.isEmpty();
        if (!hasTop && !hasList) { showEmpty(root); return; }

        loader.setVisibility(View.GONE);
        emptyBox.setVisibility(View.GONE);
        root.findViewById(R.id.contentScroll).setVisibility(View.VISIBLE);

        bindPodium(top, root);
        adapter.submit(list);
    }

    // ---------------------------------------------------------------- Podium
    private void bindPodium(List<LeaderboardModels.Entry> top, View root) {
        // get yields null for missing places. With a top list of size 1, places 2 and 3 become "No
        // user" placeholders.
        LeaderboardModels.Entry p1 = get(top, 0);
        LeaderboardModels.Entry p2 = get(top, 1);
        LeaderboardModels.Entry p3 = get(top, 2);
        // The first place uses a different placeholder drawable from second and third.
        bindColumn(root, R.id.p1Avatar, R.id.p1Name, R.id.p1Value, R.id.p1Tag, R.id.p1Host, R.id.p1Days, R.id.userProfileFrame_p1Id, R.id.p1Stars, p1, R.drawable.all_semple_image_3);
        bindColumn(root, R.id.p2Avatar, R.id.p2Name, R.id.p2Value, R.id.p2Tag, R.id.p2Host, R.id.p2Days, R.id.userProfileFrame_p2Id, R.id.p2Stars, p2, R.drawable.sample_profile_img);
        bindColumn(root, R.id.p3Avatar, R.id.p3Name, R.id.p3Value, R.id.p3Tag, R.id.p3Host, R.id.p3Days, R.id.userProfileFrame_p3Id, R.id.p3Stars, p3, R.drawable.sample_profile_img);
    }

    private void bindColumn(View root, int avatarId, int nameId, int valueId, int tagId, int hostId, int daysId, int frameId, int starsId,
                            LeaderboardModels.Entry e, int placeholder) {
        // This reads current rather than taking a tab argument; bind runs only for a response
        // whose tab equals current, so the two agree. The branches below compare against the
        // literals 1 and 2, so they match only while the mode constants hold those values.
        int mode = modeOf(current);
        CircleImageView avatar = root.findViewById(avatarId);
        TextView name  = root.findViewById(nameId);
        TextView value = root.findViewById(valueId);
        TextView tag   = root.findViewById(tagId);
        TextView host  = root.findViewById(hostId);
        TextView days  = root.findViewById(daysId);
        DecorationView profileFrame = root.findViewById(frameId);
        TextView stars = root.findViewById(starsId);

        // Cancels any earlier Glide request on this view, so an image from a previous tab cannot
        // land after the new avatar or placeholder is set.
        Glide.with(this).clear(avatar);
        if (e == null) {
            avatar.setImageResource(placeholder);
            name.setText("No user");
            value.setText("0");
            stars.setText("0");
            tag.setText("");
            host.setVisibility(View.GONE);
            days.setVisibility(View.GONE);
            profileFrame.setVisibility(View.GONE);
            profileFrame.reset();
            return;
        }

        name.setText(e.name != null ? e.name : "User");
        // The same value drives both the grouped number and the stars text.
        value.setText(Numbers.grouped(e.value));
        stars.setText(LeaderboardAdapter.starsText(e.value));
        tag.setText(LeaderboardAdapter.displayTagShort(e.tag));

        if (mode == 1) {
            host.setVisibility(View.VISIBLE);
            host.setText("⏰ " + LeaderboardAdapter.formatDuration(e.durationSeconds));
            days.setVisibility(View.VISIBLE);
            // Only exactly 1 takes the singular; 0 reads "0 days".
            days.setText("🌼 " + e.days + (e.days == 1 ? " day" : " days"));
        } else if (mode == 2) {
            host.setVisibility(View.GONE);
            days.setVisibility(View.VISIBLE);
            days.setText("👥 " + e.members);
        } else {
            host.setVisibility(View.GONE);
            days.setVisibility(View.GONE);
        }

        // Resetting the frame when it is hidden keeps a previous entry's decoration from lingering
        // in the reused view.
        if (e.frame != null) {
            profileFrame.setVisibility(View.VISIBLE);
            profileFrame.show(e.frame);
        } else {
            profileFrame.setVisibility(View.GONE);
            profileFrame.reset();
        }

        // A null or empty URL skips Glide and shows the placeholder directly; otherwise the
        // placeholder shows while the image loads.
        if (e.avatar != null && !e.avatar.isEmpty()) {
            Glide.with(this).load(e.avatar).placeholder(placeholder).into(avatar);
        } else {
            avatar.setImageResource(placeholder);
        }
    }

    /**
     * Returns null for a null list or an index past the end, never throwing.
     */
    private static LeaderboardModels.Entry get(List<LeaderboardModels.Entry> l, int i) {
        return l != null && l.size() > i ? l.get(i) : null;
    }

    // ---------------------------------------------------------------- States
    private void showLoading(View root) {
        loader.setVisibility(View.VISIBLE);
        emptyBox.setVisibility(View.GONE);
        // INVISIBLE keeps the content's place in the layout, so the sheet does not jump in height
        // between states.
        root.findViewById(R.id.contentScroll).setVisibility(View.INVISIBLE);
    }

    private void showEmpty(View root) {
        loader.setVisibility(View.GONE);
        emptyBox.setVisibility(View.VISIBLE);
        root.findViewById(R.id.contentScroll).setVisibility(View.INVISIBLE);
    }

    /**
     * Converts dp to pixels, truncating toward zero: dp(60) at density 2.75 gives 165.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return (int) (v * d);
    }
}
