/*
 * Shows a dialog telling the user they lack diamonds; its recharge button closes it and opens
 * Diamond_Activity, and its cancel button just closes it.
 */
package com.calbetro.zagolive.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.diamond_seller.Diamond_Activity;

/**
 * The "not enough diamonds" prompt, with a jump to the recharge screen.
 */
public final class InsufficientDiamondsDialog {

    private InsufficientDiamondsDialog() {}

    public static void show(Activity activity) {
        show(activity, null);
    }

    public static void show(Activity activity, String reason) {
        // Showing a dialog on a finishing or destroyed activity fails, so the call is dropped.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_insufficient_diamonds);
        if (dialog.getWindow() != null) {
            // A colour of 0 is fully transparent, so only the inflated layout draws, and the width
            // below then fills the screen.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.getWindow().setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The dialog is dismissed before the recharge screen starts, so it is gone when the user
        // returns.
        dialog.findViewById(R.id.insufficientRechargeId).setOnClickListener(v -> {
            dialog.dismiss();
            activity.startActivity(new Intent(activity, Diamond_Activity.class));
        });
        dialog.findViewById(R.id.insufficientCancelId).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
