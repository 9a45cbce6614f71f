/*
 * Runs a five-tab switcher that swaps the child fragment inside fragmentContainer. Each select
 * method gives its own tab the selected card background with bold white text, clears every other
 * tab's background and sets its text to normal steel gray, then replaces the child with a new page
 * instance. Daily is selected once during view creation, before the listeners exist, so it is the
 * starting tab. Each method restyles all five tabs itself, so adding a tab means resetting it in
 * every other method too.
 */
package com.calbetro.zagolive.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calbetro.zagolive.R;

public class My_Reward_Regular_Fragment extends Fragment {

    /**
     * Each row is paired with the label at the same position in the next line, and the two are
     * always styled together.
     */
    LinearLayout dailyTab, liveTab, partyTab, pkMissionTab, fanClubTab;
    TextView dailyText, liveText, partyText, pkMissionText, fanClubText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my__reward__regular_, container, false);

        // All ten lookups must finish before selectDaily runs, because it styles every one of
        // these views.
        dailyTab = view.findViewById(R.id.dailyTab);
        liveTab = view.findViewById(R.id.liveTab);
        partyTab = view.findViewById(R.id.partyTab);
        pkMissionTab = view.findViewById(R.id.pkMissionTab);
        fanClubTab = view.findViewById(R.id.fanClubTab);

        dailyText = view.findViewById(R.id.dailyText);
        liveText = view.findViewById(R.id.liveText);
        partyText = view.findViewById(R.id.partyText);
        pkMissionText = view.findViewById(R.id.pkMissionText);
        fanClubText = view.findViewById(R.id.fanClubText);

        // Load default tab
        selectDaily();

        // Tapping the tab that is already selected still runs its method, which rebuilds the child
        // page as a fresh fragment.
        dailyTab.setOnClickListener(v -> selectDaily());
        liveTab.setOnClickListener(v -> selectLive());
        partyTab.setOnClickListener(v -> selectParty());
        pkMissionTab.setOnClickListener(v -> selectPkMission());
        fanClubTab.setOnClickListener(v -> selectFanClub());

        return view;
    }

    // ------------------- Tab Selection Methods -------------------

    private void selectDaily() {
        // A resource id of 0 removes the background entirely. Daily, Live and Party use the card_1
        // drawable; PK Mission and Fan Club use card_2.
        dailyTab.setBackgroundResource(R.drawable.my_reward_selected_card_1);
        liveTab.setBackgroundResource(0);
        partyTab.setBackgroundResource(0);
        pkMissionTab.setBackgroundResource(0);
        fanClubTab.setBackgroundResource(0);

        // Text styling for selected tab
        dailyText.setTypeface(null, Typeface.BOLD);
        // requireContext throws if the fragment is not attached. These methods run only from
        // onCreateView and from clicks on this fragment's views.
        dailyText.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));

        // Reset others
        liveText.setTypeface(null, Typeface.NORMAL);
        partyText.setTypeface(null, Typeface.NORMAL);
        pkMissionText.setTypeface(null, Typeface.NORMAL);
        fanClubText.setTypeface(null, Typeface.NORMAL);
        liveText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        partyText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        pkMissionText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        fanClubText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));

        // Change Fragment
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new Regular_Daily_Fragment())
                .commit();
    }

    /**
     * The same pattern as selectDaily, with Live as the highlighted tab.
     */
    private void selectLive() {
        liveTab.setBackgroundResource(R.drawable.my_reward_selected_card_1);
        dailyTab.setBackgroundResource(0);
        partyTab.setBackgroundResource(0);
        pkMissionTab.setBackgroundResource(0);
        fanClubTab.setBackgroundResource(0);

        // Text styling
        liveText.setTypeface(null, Typeface.BOLD);
        liveText.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));

        dailyText.setTypeface(null, Typeface.NORMAL);
        partyText.setTypeface(null, Typeface.NORMAL);
        pkMissionText.setTypeface(null, Typeface.NORMAL);
        fanClubText.setTypeface(null, Typeface.NORMAL);
        dailyText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        partyText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        pkMissionText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        fanClubText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));

        // replace removes whatever child is in the container, so only one reward page exists at a
        // time. Any state in the previous page is discarded.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new Regular_Live_Fragment())
                .commit();
    }

    /**
     * Party still uses card_1, like the two tabs before it.
     */
    private void selectParty() {
        partyTab.setBackgroundResource(R.drawable.my_reward_selected_card_1);
        dailyTab.setBackgroundResource(0);
        liveTab.setBackgroundResource(0);
        pkMissionTab.setBackgroundResource(0);
        fanClubTab.setBackgroundResource(0);

        // Text styling
        partyText.setTypeface(null, Typeface.BOLD);
        partyText.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));

        dailyText.setTypeface(null, Typeface.NORMAL);
        liveText.setTypeface(null, Typeface.NORMAL);
        pkMissionText.setTypeface(null, Typeface.NORMAL);
        fanClubText.setTypeface(null, Typeface.NORMAL);
        dailyText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        liveText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        pkMissionText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        fanClubText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));

        // Each switch creates a new instance rather than reusing an earlier one.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new Regular_Party_Fragment())
                .commit();
    }

    /**
     * From this tab on, the selected background switches to the card_2 drawable.
     */
    private void selectPkMission() {
        pkMissionTab.setBackgroundResource(R.drawable.my_reward_selected_card_2);
        dailyTab.setBackgroundResource(0);
        liveTab.setBackgroundResource(0);
        partyTab.setBackgroundResource(0);
        fanClubTab.setBackgroundResource(0);

        // Text styling
        pkMissionText.setTypeface(null, Typeface.BOLD);
        pkMissionText.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));

        dailyText.setTypeface(null, Typeface.NORMAL);
        liveText.setTypeface(null, Typeface.NORMAL);
        partyText.setTypeface(null, Typeface.NORMAL);
        fanClubText.setTypeface(null, Typeface.NORMAL);
        dailyText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        liveText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        partyText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        fanClubText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));

        // commit is asynchronous, so the swap happens after this method returns. During
        // onCreateView that means the container already belongs to the fragment's view.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new Regular_PK_Mission_Fragment())
                .commit();
    }

    /**
     * Fan Club is the last tab and also uses the card_2 background.
     */
    private void selectFanClub() {
        fanClubTab.setBackgroundResource(R.drawable.my_reward_selected_card_2);
        dailyTab.setBackgroundResource(0);
        liveTab.setBackgroundResource(0);
        partyTab.setBackgroundResource(0);
        pkMissionTab.setBackgroundResource(0);

        // Text styling
        fanClubText.setTypeface(null, Typeface.BOLD);
        fanClubText.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));

        dailyText.setTypeface(null, Typeface.NORMAL);
        liveText.setTypeface(null, Typeface.NORMAL);
        partyText.setTypeface(null, Typeface.NORMAL);
        pkMissionText.setTypeface(null, Typeface.NORMAL);
        dailyText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        liveText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        partyText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));
        pkMissionText.setTextColor(ContextCompat.getColor(requireContext(), R.color.steel_gray));

        // Like the other tabs, this adds no back stack entry, so the back button does not step
        // through earlier pages.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new Regular_Fan_Club_Fragment())
                .commit();
    }
}
