/*
 * Builds a pager of store categories, one StoreTabFragment per TABS row, with a hand-built
 * scrolling tab strip kept in step with it. Tapping a strip tab moves the pager, and the pager's
 * page callback restyles the strip and centres the chosen tab, so both paths end in selectTab. The
 * header shows the diamond balance loaded through UserRepository. bagMode, false here, picks the
 * title and is passed to every fragment.
 */
package com.calbetro.zagolive.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.fragment.StoreTabFragment;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.Numbers;

/**
 * Item store: an 8-tab shop (Frame / King / Crown / V.V.I.P / V.I.P / Entry /
 * Theme / Chat Bubbles) paged left-right. Each tab is a {@link StoreTabFragment}.
 */
public class Item_Store_Activity extends AppCompatActivity {

    /** Optional extra: the store category to open on. */
    public static final String EXTRA_CATEGORY = "category";

    /**
     * A category that matches no key in TABS, or null, opens the first tab.
     */
    public static void open(Context context, String category) {
        context.startActivity(new Intent(context, Item_Store_Activity.class)
                .putExtra(EXTRA_CATEGORY, category));
    }

    /** API category key → tab label, in left-to-right order. */
    private static final Object[][] TABS = {
            {"FRAME", R.string.store_tab_frame},
            {"KING", R.string.store_tab_king},
            {"CROWN", R.string.store_tab_crown},
            {"VVIP", R.string.store_tab_vvip},
            {"VIP", R.string.store_tab_vip},
            {"VEHICLE", R.string.store_tab_entry},
            {"THEME", R.string.store_tab_theme},
            {"CHAT_BUBBLE", R.string.store_tab_chat_bubble}
    };

    private static final int TAB_SELECTED = Color.WHITE;
    /**
     * Label colour for unselected tabs; the selected one uses white.
     */
    private static final int TAB_DESELECTED = Color.parseColor("#4A4D5E");

    private TextView balanceText;
    private HorizontalScrollView tabScroll;
    private LinearLayout tabRow;
    private UserRepository users;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_item_store);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets b = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return insets;
        });

        users = new UserRepository(this);
        tabScroll = findViewById(R.id.storeTabScrollId);
        tabRow = findViewById(R.id.storeTabRowId);
        balanceText = findViewById(R.id.storeBalanceId);
        ((TextView) findViewById(R.id.storeTitleId)).setText(bagMode() ? R.string.my_bag : R.string.item_store);

        findViewById(R.id.storeBackId).setOnClickListener(v -> finish());

        ViewPager2 pager = findViewById(R.id.storePagerId);
        // FragmentStateAdapter creates fragments by position, so pager order is TABS order, and
        // each fragment gets the API key from column 0.
        pager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                return StoreTabFragment.create((String) TABS[position][0], bagMode());
            }

            @Override
            public int getItemCount() {
                return TABS.length;
            }
        });
        LayoutInflater inflater = LayoutInflater.from(this);
        // One strip tab per TABS row, added in order, so child i of tabRow matches pager position
        // i; selectTab relies on this.
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            View tab = inflater.inflate(R.layout.item_store_tab, tabRow, false);
            ((TextView) tab.findViewById(R.id.storeTabTextId)).setText((int) TABS[i][1]);
            // Animated page change; the page callback then restyles the strip.
            tab.setOnClickListener(v -> pager.setCurrentItem(index, true));
            tabRow.addView(tab);
        }

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Open on the requested category's tab instead of the first one.
        String want = getIntent().getStringExtra(EXTRA_CATEGORY);
        int first = 0;
        // Finds the tab whose key equals the extra, e.g. "THEME" gives index 6; no match leaves 0.
        for (int i = 0; want != null && i < TABS.length; i++) {
            if (want.equals(TABS[i][0])) first = i;
        }
        // The jump is unanimated and is skipped for index 0, so the explicit selectTab call styles
        // the strip in either case.
        if (first > 0) pager.setCurrentItem(first, false);
        selectTab(first);
        loadBalance();
    }

    private void selectTab(int selected) {
        // Each tab's colour, weight and underline follow whether its index equals selected.
        for (int i = 0; i < tabRow.getChildCount(); i++) {
            View tab = tabRow.getChildAt(i);
            TextView text = tab.findViewById(R.id.storeTabTextId);
            boolean on = i == selected;
            text.setTextColor(on ? TAB_SELECTED : TAB_DESELECTED);
            text.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
            tab.findViewById(R.id.storeTabLineId).setVisibility(on ? View.VISIBLE : View.INVISIBLE);
        }
        // Once laid out, scroll the selected tab to the middle of the strip.
        View selectedTab = tabRow.getChildAt(selected);
        // Posted because positions and widths are 0 before layout. Example: a tab at left 500 and
        // width 120 in a 360-wide strip gives 500 − (360 − 120) / 2 = 380, which puts the tab in
        // the middle.
        selectedTab.post(() -> {
            int centered = selectedTab.getLeft() - (tabScroll.getWidth() - selectedTab.getWidth()) / 2;
            tabScroll.smoothScrollTo(centered, 0);
        });
    }

    /** Refreshes the diamond balance shown in the header. */
    public void loadBalance() {
        // Errors are ignored, so the balance text keeps whatever it showed before.
        users.loadMyProfile(true, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override
            public void onSuccess(ApiModels.MeResponse data) {
                if (isFinishing() || isDestroyed()) return;
                // The DIAMOND wallet value is shortened by Numbers.compact for display.
                balanceText.setText(Numbers.compact(data.wallet("DIAMOND")));
            }

            @Override
            public void onError(String message) { }
        });
    }

    /** Subclasses return true to show the "My bag" variant of this screen. */
    protected boolean bagMode() {
        // Returning true switches the title to the "My bag" string and passes true to each
        // fragment.
        return false;
    }
}
