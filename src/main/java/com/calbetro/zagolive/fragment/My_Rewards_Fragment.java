/*
 * Shows the rewards tab and makes two of its areas clickable: moreText starts
 * My_Invitation_Activity and qrCodeArea starts My_Code_Activity, each as a new activity launched
 * from the hosting activity.
 */
package com.calbetro.zagolive.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.My_Code_Activity;
import com.calbetro.zagolive.activity.My_Invitation_Activity;

public class My_Rewards_Fragment extends Fragment {


    /**
     * Both are looked up again each time onCreateView runs and only serve as click targets.
     */
    LinearLayout moreText,qrCodeArea;
    public My_Rewards_Fragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view=inflater.inflate(R.layout.fragment_my__rewards_, container, false);
        moreText=view.findViewById(R.id.moreTextId);
        qrCodeArea=view.findViewById(R.id.qrCodeAreaID);
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(requireActivity(), My_Invitation_Activity.class);
                startActivity(intent);
            }
        });
        qrCodeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(requireActivity(), My_Code_Activity.class);
                startActivity(intent);
            }
        });
        return view;
    }
}
