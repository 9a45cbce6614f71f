/*
 * Shows a two-button confirmation dialog from the dialog_confirm layout. danger and positive
 * differ only in the background of the confirm button, and both pass through show(). That method
 * fills in the texts, wires the two buttons and displays the dialog.
 */
package com.calbetro.zagolive.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbetro.zagolive.R;

/** Reusable centered confirmation dialog. */
public final class ConfirmDialog {

    private ConfirmDialog() {}

    /** Red destructive confirm. */
    public static void danger(Context ctx, String title, String message, String confirmText, Runnable onConfirm) {
        show(ctx, title, message, confirmText, R.drawable.pill_red_btn, onConfirm);
    }

    /** Green positive confirm. */
    public static void positive(Context ctx, String title, String message, String confirmText, Runnable onConfirm) {
        show(ctx, title, message, confirmText, R.drawable.pill_green_btn, onConfirm);
    }

    private static void show(Context ctx, String title, String message, String confirmText,
                             int confirmBg, Runnable onConfirm) {
        Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.dialog_confirm);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own rounded shape show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window spans the full width and wraps its content height.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ((TextView) dialog.findViewById(R.id.confirmTitleTVId)).setText(title);
        ((TextView) dialog.findViewById(R.id.confirmMessageTVId)).setText(message);
        ((TextView) dialog.findViewById(R.id.confirmBtnTextId)).setText(confirmText);
        dialog.findViewById(R.id.confirmBtnId).setBackgroundResource(confirmBg);

        dialog.findViewById(R.id.confirmBtnId).setOnClickListener(v -> {
            // The dialog is dismissed before onConfirm runs, so the callback starts with the
            // dialog already closing.
            dialog.dismiss();
            onConfirm.run();
        });
        // Cancel only dismisses the dialog; onConfirm runs only from the confirm button.
        dialog.findViewById(R.id.confirmCancelBtnId).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
