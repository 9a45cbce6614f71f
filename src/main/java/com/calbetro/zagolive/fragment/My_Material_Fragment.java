/*
 * Inflates the material screen and makes its personalized row open
 * Activity_Invitation_Gift_Activity when tapped.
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
import com.calbetro.zagolive.activity.Activity_Invitation_Gift_Activity;

public class My_Material_Fragment extends Fragment {
    LinearLayout personalized;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my__material_, container, false);
        // The listener is attached to the freshly inflated view before it is returned, so it is in
        // place as soon as the fragment is shown.
        personalized=view.findViewById(R.id.personalizedId);
        personalized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is explicit, naming the target activity class, and uses the host
                // activity as its context.
                Intent intent = new Intent(getActivity(), Activity_Invitation_Gift_Activity.class);
                startActivity(intent);
            }
        });
        return view;
    }
}
