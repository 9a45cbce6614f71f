/*
 * Three-tab header whose tabs each swap a different child screen into topFragmentContainer.
 * onCreateView finds the three tab layouts, selects the first tab and gives each tab a click
 * listener that calls selectTab with its index. selectTab clears every tab background, highlights
 * the chosen tab and commits a replace transaction with a freshly built child fragment. Tapping
 * the tab that is already selected still builds and loads a new child instance.
 */
package com.calbetro.zagolive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.calbetro.zagolive.R;

public class Top_Gifters_Fragment extends Fragment {
    /**
     * Tab containers found in onCreateView; selectTab reads them, so it must not run before they
     * are assigned.
     */
    LinearLayout tabGifters, tabHosts, tabRewards;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top__gifters_, container, false);

        // Find each tab LinearLayout
        tabGifters = view.findViewById(R.id.tabGifters);
        tabHosts = view.findViewById(R.id.tabHosts);
        tabRewards = view.findViewById(R.id.tabRewards);

        // Set default selection
        selectTab(0);

        // Click listeners
        tabGifters.setOnClickListener(v -> selectTab(0));
        tabHosts.setOnClickListener(v -> selectTab(1));
        tabRewards.setOnClickListener(v -> selectTab(2));

        return view;
    }

    /**
     * Indexes 0, 1 and 2 map to the gifters, hosts and rewards tabs. Any other value clears all
     * highlights, leaves fragmentToLoad null and skips the transaction, so no tab looks selected.
     */
    private void selectTab(int index) {
        // 1️⃣ Deselect all tabs
        tabGifters.setBackground(null);
        tabHosts.setBackground(null);
        tabRewards.setBackground(null);

        // 2️⃣ Highlight the selected tab
        Fragment fragmentToLoad = null;
        switch (index) {
            case 0:

                tabGifters.setBackgroundResource(R.drawable.top_gift_selected_card);
                fragmentToLoad = new TopGiftersChildFragment();
                break;
            case 1:

                tabHosts.setBackgroundResource(R.drawable.top_gift_selected_card);
                fragmentToLoad = new TopHostsChildFragment();
                break;
            case 2:

                tabRewards.setBackgroundResource(R.drawable.top_gift_selected_card);
                fragmentToLoad = new RewardsChildFragment(); // Rewards screen
                break;
        }

        // 3️⃣ Replace fragment inside topFragmentContainer
        if (fragmentToLoad != null) {
            // The child fragment manager nests the screen inside this fragment's lifecycle.
            // replace drops whatever child was loaded before, so only one tab's screen exists at a
            // time.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.topFragmentContainer, fragmentToLoad)
                    .commit();
        }
    }
}
