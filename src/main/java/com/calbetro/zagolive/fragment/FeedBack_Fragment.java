/*
 * Inflates the feedback screen and makes its upload image open a bottom sheet with the
 * upload-picture layout; each tap builds and shows a new BottomSheetDialog.
 */
package com.calbetro.zagolive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calbetro.zagolive.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class FeedBack_Fragment extends Fragment {
    ImageView uploadImage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_feed_back_, container, false);
        uploadImage = view.findViewById(R.id.uploadImageId);
        uploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflated with no parent because the dialog supplies the container when
                // setContentView attaches it.
                View view1 = getLayoutInflater().inflate(R.layout.bottom_sheet_upload_picture, null);

                BottomSheetDialog sheetDialog = new BottomSheetDialog(requireContext());
                sheetDialog.setContentView(view1);
                sheetDialog.show();

            }
        });
        return view;
    }
}
