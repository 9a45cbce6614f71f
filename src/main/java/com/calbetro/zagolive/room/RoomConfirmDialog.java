/*
 * Builds a reusable room confirm dialog. The constructor inflates the layout once and wires both
 * buttons, chainable setters fill the avatar, title, message, labels and callbacks, and show()
 * displays it. Each button dismisses the dialog first and then runs its stored action, read at
 * click time, so actions set after show() still apply.
 */
package com.calbetro.zagolive.room;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calbetro.zagolive.R;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Room confirm dialog with an optional avatar, a title, an optional message
 * and confirm / cancel buttons.
 */
public class RoomConfirmDialog {

    public interface OnAction { void run(); }

    private final Activity activity;
    private final Dialog dialog;
    private final CircleImageView avatarView;
    private final TextView titleView;
    private final TextView messageView;
    private final View okButton;
    private final View cancelButton;
    private final TextView okText;
    private final TextView cancelText;

    private OnAction confirmAction;
    private OnAction cancelAction;

    public RoomConfirmDialog(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        // Window features must be requested before setContentView; Android rejects the request
        // once content has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_room_confirm);
        Window w = dialog.getWindow();
        // A transparent window background lets the layout draw its own background instead of the
        // default dialog frame.
        if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        avatarView = dialog.findViewById(R.id.confirmAvatarId);
        titleView = dialog.findViewById(R.id.confirmTitleId);
        messageView = dialog.findViewById(R.id.confirmMessageId);
        okButton = dialog.findViewById(R.id.confirmOkId);
        cancelButton = dialog.findViewById(R.id.confirmCancelId);
        okText = dialog.findViewById(R.id.confirmOkTextId);
        cancelText = dialog.findViewById(R.id.confirmCancelTextId);

        // A null confirmAction just closes the dialog; the same holds for cancelAction below.
        okButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (confirmAction != null) confirmAction.run();
        });
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (cancelAction != null) cancelAction.run();
        });
    }

    /** Shows the avatar slot and loads {@code url} into it via Glide. Does
     *  nothing when the url is null or empty. */
    public RoomConfirmDialog avatar(String url) {
        // The slot's visibility is left untouched here, so a slot shown by an earlier call keeps
        // its old image.
        if (url == null || url.isEmpty()) return this;
        avatarView.setVisibility(View.VISIBLE);
        Glide.with(activity)
                .load(url)
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img)
                .into(avatarView);
        return this;
    }

    public RoomConfirmDialog title(CharSequence text) {
        titleView.setText(text);
        return this;
    }

    public RoomConfirmDialog message(CharSequence text) {
        // GONE removes the message row from layout, so a title-only dialog leaves no blank gap.
        if (text == null || text.length() == 0) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(text);
        }
        return this;
    }

    public RoomConfirmDialog buttons(CharSequence okLabel,
                                      CharSequence cancelLabel) {
        okText.setText(okLabel);
        cancelText.setText(cancelLabel);
        return this;
    }

    public RoomConfirmDialog onConfirm(OnAction a) { this.confirmAction = a; return this; }
    public RoomConfirmDialog onCancel(OnAction a)  { this.cancelAction = a;  return this; }

    /** Controls whether back-press and outside taps dismiss the dialog. */
    public RoomConfirmDialog dismissible(boolean cancelable) {
        dialog.setCancelable(cancelable);
        // Back-press and outside-tap dismissal goes through the dialog's own cancel path, not
        // cancelButton, so cancelAction does not run then.
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public void show() {
        // Showing a dialog over a finishing or destroyed activity can throw a window token error,
        // so the call silently does nothing instead.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        // The isShowing check lets callers call dismiss() without knowing whether the dialog is
        // open.
        if (dialog.isShowing()) dialog.dismiss();
    }
}
