/*
 * Shows a three-tab supporter leaderboard for one user, with one SupporterListFragment per period
 * in a ViewPager2. PERIODS, the tab header arrays and the pager pages share one index order.
 * Tapping a header moves the pager, and the pager's page callback repaints the headers, so taps
 * and swipes both end in paintTabs. Without a non-empty user_id extra the activity finishes at
 * once.
 */
package com.calbetro.zagolive.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.fragment.SupporterListFragment;

/**
 * Top Supporter — tabbed leaderboard (Daily / Weekly / Monthly) hosting a
 * {@link SupporterListFragment} per tab.
 *
 * Expects the user id in the intent extra:
 * {@code intent.putExtra("user_id", userId)}; finishes without it.
 */
public class Top_Supporter_Activity extends AppCompatActivity {

    /**
     * Index order defines page position, tab header order and the period string passed to each
     * fragment; the view arrays below must have the same length.
     */
    private static final String[] PERIODS = {"daily", "weekly", "monthly"};

    /**
     * Kept as fields because paintTabs runs later from the page callback.
     */
    private TextView[] tabTexts;
    private View[] tabLines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_top_supporter);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(s.left, s.top, s.right, s.bottom);
            return insets;
        });

        String userId = getIntent().getStringExtra("user_id");
        if (userId == null || userId.isEmpty()) {
            // Returns after finish so no views or pager are set up without a user id.
            finish();
            return;
        }

        findViewById(R.id.supporterBackId).setOnClickListener(v -> finish());

        tabTexts = new TextView[]{
                findViewById(R.id.tabDailyTextId),
                findViewById(R.id.tabWeeklyTextId),
                findViewById(R.id.tabMonthlyTextId)};
        tabLines = new View[]{
                findViewById(R.id.tabDailyLineId),
                findViewById(R.id.tabWeeklyLineId),
                findViewById(R.id.tabMonthlyLineId)};

        final View[] tabBoxes = {
                findViewById(R.id.tabDailyId),
                findViewById(R.id.tabWeeklyId),
                findViewById(R.id.tabMonthlyId)};

        final ViewPager2 pager = findViewById(R.id.supporterPagerId);
        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull @Override public Fragment createFragment(int position) {
                // Each page gets the same user id and the period at its position, for example
                // position 1 gets weekly.
                return SupporterListFragment.newInstance(userId, PERIODS[position]);
            }
            @Override public int getItemCount() { return PERIODS.length; }
        });
        // A limit of PERIODS.length - 1, here 2, keeps all three pages alive next to any current
        // page, so switching tabs does not recreate their fragments.
        pager.setOffscreenPageLimit(PERIODS.length - 1);

        for (int i = 0; i < tabBoxes.length; i++) {
            // Copied into a final local so each click lambda keeps its own index.
            final int page = i;
            tabBoxes[i].setOnClickListener(v -> pager.setCurrentItem(page, true));
        }

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) { paintTabs(position); }
        });
        // Paints the first tab straight away instead of waiting for the pager's first callback.
        paintTabs(0);
    }

    /** Highlight the active tab (white text + underline), dim the rest. */
    private void paintTabs(int selected) {
        // The colours are resolved on each call and applied to all tabs, so the previous selection
        // needs no tracking.
        final int on = ContextCompat.getColor(this, R.color.white);
        final int off = ContextCompat.getColor(this, R.color.steel_gray);
        for (int i = 0; i < tabTexts.length; i++) {
            boolean active = i == selected;
            tabTexts[i].setTextColor(active ? on : off);
            // INVISIBLE rather than GONE keeps the underline's space, so headers do not shift when
            // the selection changes.
            tabLines[i].setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
