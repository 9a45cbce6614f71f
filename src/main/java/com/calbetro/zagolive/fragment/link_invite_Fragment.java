/*
 * Two-tab screen that switches the child fragment in fragmentContainer. The first tab is styled as
 * selected and gets Invite_Template_Fragment when the view is created, and tapping it again
 * restyles and reloads that fragment. Tapping the second tab opens a dialog and changes nothing
 * until its confirm button is pressed; that press restyles both tabs and loads
 * My_Material_Fragment. The same background, color and typeface calls appear in three places, so
 * changing the selected or unselected look means changing all three.
 */
package com.calbetro.zagolive.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calbetro.zagolive.R;

public class link_invite_Fragment extends Fragment {
/**
 * Tab containers and their labels; each selection restyles both pairs so exactly one looks
 * selected.
 */
LinearLayout myRewardsTab,incomeRankTab;
TextView myRewardsText,incomeRankText;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_link_invite_, container, false);
        myRewardsTab=view.findViewById(R.id.myRewardsTab);
        incomeRankTab=view.findViewById(R.id.incomeRankTab);
        myRewardsText=view.findViewById(R.id.myRewardsText);
        incomeRankText=view.findViewById(R.id.incomeRankText);

        // This initial styling matches what the first tab's click handler applies.
        myRewardsTab.setBackgroundResource(R.drawable.my_rewards_selected_card);
        incomeRankTab.setBackgroundResource(R.drawable.my_rewards_unselected_card);
        myRewardsText.setTextColor(Color.WHITE);
        myRewardsText.setTypeface(null, android.graphics.Typeface.BOLD);

        incomeRankText.setTextColor(ContextCompat.getColor(requireContext(), R.color.Ash_Blue));
        incomeRankText.setTypeface(null, android.graphics.Typeface.NORMAL);

        // The first child screen is loaded at once, so the container is never blank on first
        // display.
        getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new Invite_Template_Fragment()).commit();

        myRewardsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myRewardsTab.setBackgroundResource(R.drawable.my_rewards_selected_card);
                incomeRankTab.setBackgroundResource(R.drawable.my_rewards_unselected_card);
                myRewardsText.setTextColor(Color.WHITE);
                myRewardsText.setTypeface(null, android.graphics.Typeface.BOLD);

                incomeRankText.setTextColor(ContextCompat.getColor(requireContext(), R.color.Ash_Blue));
                incomeRankText.setTypeface(null, android.graphics.Typeface.NORMAL);

                // A new instance replaces the current child even when this tab is already
                // selected, so the child is rebuilt on every tap.
                getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new Invite_Template_Fragment()).commit();

            }
        });

        // Selecting the second tab asks for confirmation in a dialog first
        incomeRankTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap. Dismissing it without confirming leaves the
                // current tab and child fragment as they were.
                Dialog dialog = new Dialog(requireContext());
                dialog.setContentView(R.layout.dialog_invitation_template);
                dialog.show();
                // The transparent window background lets the layout draw its own shape, and
                // MATCH_PARENT widens the dialog to the screen width.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.getWindow().setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }
                // The dialog layout must contain confirmButtonId, because findViewById returns
                // null otherwise and setting its listener would throw.
                LinearLayout confirmButton = dialog.findViewById(R.id.confirmButtonId);

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is closed before the tabs are restyled and the child screen
                        // is swapped.
                        dialog.dismiss();
                        incomeRankTab.setBackgroundResource(R.drawable.my_rewards_selected_card);
                        myRewardsTab.setBackgroundResource(R.drawable.my_rewards_unselected_card);
                        incomeRankText.setTextColor(Color.WHITE);
                        incomeRankText.setTypeface(null, android.graphics.Typeface.BOLD);

                        // requireContext is called when the button is pressed, so the fragment
                        // must still be attached at that point.
                        myRewardsText.setTextColor(ContextCompat.getColor(requireContext(), R.color.Ash_Blue));
                        myRewardsText.setTypeface(null, android.graphics.Typeface.NORMAL);

                        // Only a confirmed choice loads My_Material_Fragment, replacing whichever
                        // child fragment is currently shown.
                        getChildFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new My_Material_Fragment()).commit();
                    }
                });
            }
        });
        return view;
    }

}
