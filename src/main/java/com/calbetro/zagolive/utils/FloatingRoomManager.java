/*
 * Keeps one draggable floating bubble for a minimized voice room and moves it between activities
 * as they resume and pause. show() records the room and marks it minimized, then
 * attachToActivity() inflates a fresh bubble into the activity's content frame. Each screen must
 * forward onActivityResumed and onActivityPaused, so the bubble follows the foreground activity
 * and stays out of Voice_room_Activity. Dragging updates lastX/lastY so a reattached bubble
 * reappears at the same spot, and a tap reopens the room. hide() removes the bubble but keeps the
 * room data and position, while close() also resets the position and fires the close listener
 * once.
 */
package com.calbetro.zagolive.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.network.room.model.VoiceRoomResponse;
import com.bumptech.glide.Glide;

public class FloatingRoomManager {

    /**
     * Single shared instance, so the room data, position and speaking state below outlive any one
     * activity.
     */
    private static FloatingRoomManager instance;
    /**
     * The bubble currently attached, or null; every attach inflates a new one and every detach
     * drops the reference.
     */
    private View floatingView;
    private String roomImageUrl;
    private String roomId;
    /**
     * True between show() and hide()/close(); onActivityResumed reattaches only while this holds.
     */
    private boolean isMinimized = false;
    private OnCloseListener onCloseListener;
    private VoiceRoomResponse.VoiceRoomData voiceRoomData;

    // Last position of the floating view, reused when it is attached again
    private int lastX = -1;
    /**
     * -1 in either coordinate means no saved position, so the next attach centres the bubble.
     */
    private int lastY = -1;

    private FloatingRoomManager() {}

    public interface OnCloseListener {
        void onClose();
    }

    public static synchronized FloatingRoomManager getInstance() {
        if (instance == null) {
            instance = new FloatingRoomManager();
        }
        return instance;
    }

    public void show(Activity activity, String roomName, String roomImageUrl,
                     String roomId, VoiceRoomResponse.VoiceRoomData voiceRoomData) {
        this.roomImageUrl = roomImageUrl;
        this.roomId = roomId;
        this.voiceRoomData = voiceRoomData;
        this.isMinimized = true;
        attachToActivity(activity);
    }

    public void hide() {
        isMinimized = false;
        detachFromActivity();
    }

    /**
     * The listener is cleared before it runs, so it fires at most once per setOnCloseListener call
     * and must be registered again for the next room.
     */
    public void close() {
        hide();
        // Reset coordinates so the next room starts centered
        lastX = -1;
        lastY = -1;

        if (onCloseListener != null) {
            OnCloseListener listener = onCloseListener;
            onCloseListener = null; // Prevent loop calling
            listener.onClose();
        }
    }

    /**
     * Stores the URL for later attaches and loads it at once if a bubble is showing; a null or
     * empty URL leaves the current image in place.
     */
    public void updateRoomImage(String url) {
        this.roomImageUrl = url;
        if (floatingView != null) {
            ImageView iv = floatingView.findViewById(R.id.roomIcon);
            if (iv != null && url != null && !url.isEmpty()) {
                Glide.with(floatingView.getContext()).load(url).into(iv);
            }
        }
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.onCloseListener = listener;
    }

    /**
     * Remembered so each newly inflated bubble starts with the matching animation state.
     */
    private boolean isSpeaking = false;

    public void setSpeaking(boolean speaking) {
        this.isSpeaking = speaking;
        if (floatingView != null) {
            LottieAnimationView animationView = floatingView.findViewById(R.id.voiceAnimation);
            if (animationView != null) {
                if (speaking) {
                    animationView.setVisibility(View.VISIBLE);
                    animationView.playAnimation();
                } else {
                    animationView.setVisibility(View.GONE);
                    animationView.pauseAnimation();
                }
            }
        }
    }

    /**
     * Inside Voice_room_Activity, or when not minimized, any bubble is removed instead of
     * attached.
     */
    public void onActivityResumed(Activity activity) {
        if (isMinimized && !(activity instanceof Voice_room_Activity)) {
            attachToActivity(activity);
        } else {
            detachFromActivity();
        }
    }

    /**
     * Detaching on pause means a bubble never stays in an activity that has left the foreground.
     */
    public void onActivityPaused(Activity activity) {
        detachFromActivity();
    }

    private void attachToActivity(Activity activity) {
        // Removes any previous bubble first, so at most one exists across all activities.
        detachFromActivity();
        if (activity == null || activity.isFinishing()) return;

        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        FrameLayout rootLayout = decorView.findViewById(android.R.id.content);
        if (rootLayout == null) return;

        // Inflated without a parent because FrameLayout.LayoutParams are built below and passed to
        // addView.
        floatingView = LayoutInflater.from(activity).inflate(R.layout.layout_floating_room, null);
        setupTouchListener();

        ImageView iv = floatingView.findViewById(R.id.roomIcon);
        if (iv != null && roomImageUrl != null && !roomImageUrl.isEmpty()) {
            Glide.with(activity).load(roomImageUrl).into(iv);
        }

        ImageView closeBtn = floatingView.findViewById(R.id.closeMinimize);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(v -> close());
        }

        // Reapplies the stored speaking state to the new view's animation.
        setSpeaking(isSpeaking);

        // Calculate initial or restored position
        if (lastX == -1 || lastY == -1) {
            // Centres an estimated 80dp square: a width of 1080 px at density 3 gives approxSize
            // 240 and lastX (1080 - 240) / 2 = 420, and a height of 2340 gives lastY 1050.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            float density = displayMetrics.density;

            // Estimate view width (~80dp)
            int approxSize = (int) (80 * density);
            lastX = (screenWidth - approxSize) / 2;
            lastY = (screenHeight - approxSize) / 2;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Top-start gravity makes leftMargin and topMargin absolute offsets from the content
        // frame's corner.
        params.gravity = Gravity.TOP | Gravity.START;
        params.leftMargin = lastX;
        params.topMargin = lastY;

        rootLayout.addView(floatingView, params);
    }

    private void detachFromActivity() {
        if (floatingView != null) {
            if (floatingView.getParent() != null) {
                ((ViewGroup) floatingView.getParent()).removeView(floatingView);
            }
            floatingView = null;
        }
    }

    private void setupTouchListener() {
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            // Margins and raw touch point captured at ACTION_DOWN; each move is applied as an
            // offset from them.
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatingView.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.leftMargin;
                        initialY = params.topMargin;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // DOWN must be consumed for the following MOVE and UP events to arrive.
                        return true;

                    case MotionEvent.ACTION_UP:
                        float diffX = event.getRawX() - initialTouchX;
                        float diffY = event.getRawY() - initialTouchY;

                        // Click detection
                        if (Math.abs(diffX) < 15 && Math.abs(diffY) < 15) {
                            // A release within 15 px of the press point on both axes counts as a
                            // tap: a 10 px by 5 px wobble opens the room, a 20 px drag does not.
                            // The bubble was inflated from an Activity, so its context can be cast
                            // to one.
                            Activity currentActivity = (Activity) floatingView.getContext();
                            Intent intent = new Intent(currentActivity, Voice_room_Activity.class);
                            intent.putExtra("ROOM_ID", roomId);
                            if (voiceRoomData != null) {
                                intent.putExtra("VOICE_ROOM_DATA", voiceRoomData);
                            }
                            // REORDER_TO_FRONT brings an existing Voice_room_Activity in the task
                            // forward instead of stacking a second one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            currentActivity.startActivity(intent);
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // New margin is the start margin plus finger travel: a start of 100 moved
                        // by -130 gives -30, which the check below clamps to 0.
                        params.leftMargin = initialX + (int) (event.getRawX() - initialTouchX);
                        params.topMargin = initialY + (int) (event.getRawY() - initialTouchY);

                        // Keep the view from leaving past the top/left edges
                        if (params.leftMargin < 0) params.leftMargin = 0;
                        if (params.topMargin < 0) params.topMargin = 0;

                        // Save the current position so it stays here when reattached
                        lastX = params.leftMargin;
                        lastY = params.topMargin;

                        // Setting the params again requests a layout pass, which moves the bubble.
                        floatingView.setLayoutParams(params);
                        return true;
                }
                // Other actions, such as CANCEL, are not consumed.
                return false;
            }
        });
    }

    public boolean isMinimized() {
        return isMinimized;
    }
}
