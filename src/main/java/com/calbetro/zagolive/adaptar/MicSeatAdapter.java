/*
 * Binds a list of MicSeat records to seat cells in a RecyclerView and forwards taps on a cell to
 * an OnMicClickListener. onBindViewHolder first sizes every cell, using a compact set of
 * dimensions when the list holds more than 12 seats. It then picks one of three looks for the seat
 * (locked, occupied or open) and adds the gift badge and the speaking ripple on top.
 * updateAllVisibleSpeakingStates reruns only the ripple logic on holders already on screen,
 * without a full rebind. The static updateGiftBadgeUI lets other code style a badge view without a
 * holder.
 */
package com.calbetro.zagolive.adaptar;

import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.calbetro.zagolive.R;
import com.calbetro.zagolive.model.MicSeat;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.utils.DecorationManager;
import com.calbetro.zagolive.utils.SVGAManager;
import com.calbetro.zagolive.utils.SvgSoftwareLayerSetter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.opensource.svgaplayer.SVGAImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Locale;

public class MicSeatAdapter extends RecyclerView.Adapter<MicSeatAdapter.MicViewHolder> {

    /**
     * The caller's list is kept as is, so later changes to it are seen on the next bind or count;
     * a null list is treated as empty by getItemCount.
     */
    private List<MicSeat> micSeats;
    /**
     * May be null; the click handler checks it before each call.
     */
    private OnMicClickListener listener;

    /**
     * Receives the MicSeat object captured when the tapped cell was last bound.
     */
    public interface OnMicClickListener {
        void onMicClick(MicSeat seat);
    }

    public MicSeatAdapter(List<MicSeat> micSeats, OnMicClickListener listener) {
        this.micSeats = micSeats;
        this.listener = listener;
    }

    @Override
    public MicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached here (false), because RecyclerView attaches the view itself; inflating
        // against the parent still gives the root layout params from that parent, which the margin
        // step relies on.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mic_seat, parent, false);
        return new MicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MicViewHolder holder, int position) {
        MicSeat micSeat = micSeats.get(position);
        // Compact mode depends on the total seat count, not the position, so all cells share one
        // size. Example: 13 seats give a _38sdp card, _50sdp frame, _5sdp bottom margin and 10sp
        // text; 12 seats give _50sdp, _65sdp, _10sdp and 12sp.
        boolean isSmall = micSeats.size() > 12;

        // Sizes are set on every bind because a recycled view may last have been bound while the
        // list was in the other mode.
        int cardSize = holder.itemView.getResources().getDimensionPixelSize(
                isSmall ? R.dimen._38sdp : R.dimen._50sdp);
        int frameSize = holder.itemView.getResources().getDimensionPixelSize(
                isSmall ? R.dimen._50sdp : R.dimen._65sdp);
        int marginBottomSpacing = holder.itemView.getResources().getDimensionPixelSize(
                isSmall ? R.dimen._5sdp : R.dimen._10sdp);
        float textSizeSp = isSmall ? 10f : 12f;

        // 1. Resize Card and Emoji Container
        if (holder.micCard != null) {
            ViewGroup.LayoutParams params = holder.micCard.getLayoutParams();
            if (params != null) {
                params.width = cardSize;
                params.height = cardSize;
                holder.micCard.setLayoutParams(params);
            }
        }
        // The emoji view gets the card's size so an emoji overlay fills the avatar area; views
        // missing from the layout are null and are skipped.
        if (holder.emojiAnim != null) {
            ViewGroup.LayoutParams params = holder.emojiAnim.getLayoutParams();
            if (params != null) {
                params.width = cardSize;
                params.height = cardSize;
                holder.emojiAnim.setLayoutParams(params);
            }
        }

        // 2. Resize Seat Frame
        if (holder.seatFrame != null) {
            ViewGroup.LayoutParams params = holder.seatFrame.getLayoutParams();
            if (params != null) {
                params.width = frameSize;
                params.height = frameSize;
                holder.seatFrame.setLayoutParams(params);
            }
        }

        // 2.5. Resize Speaking Ripple
        if (holder.speakingRipple != null) {
            // Three growing ripple diameters, compact 45/55/65 sdp or normal 60/75/90 sdp; the
            // container takes the outermost size so the largest ring is not clipped.
            int size1 = holder.itemView.getResources().getDimensionPixelSize(
                    isSmall ? R.dimen._45sdp : R.dimen._60sdp);
            int size2 = holder.itemView.getResources().getDimensionPixelSize(
                    isSmall ? R.dimen._55sdp : R.dimen._75sdp);
            int size3 = holder.itemView.getResources().getDimensionPixelSize(
                    isSmall ? R.dimen._65sdp : R.dimen._90sdp);

            ViewGroup.LayoutParams params = holder.speakingRipple.getLayoutParams();
            if (params != null) {
                params.width = size3;
                params.height = size3;
                holder.speakingRipple.setLayoutParams(params);
            }
            
            View ripple1 = holder.speakingRipple.findViewById(R.id.ripple_1);
            View ripple2 = holder.speakingRipple.findViewById(R.id.ripple_2);
            View ripple3 = holder.speakingRipple.findViewById(R.id.ripple_3);
            
            // Layers are resized only when all three are found; otherwise the container alone is
            // resized.
            if (ripple1 != null && ripple2 != null && ripple3 != null) {
                // Layer 1 (innermost)
                ViewGroup.LayoutParams p1 = ripple1.getLayoutParams();
                if (p1 != null) { p1.width = size1; p1.height = size1; ripple1.setLayoutParams(p1); }
                
                // Layer 2
                ViewGroup.LayoutParams p2 = ripple2.getLayoutParams();
                if (p2 != null) { p2.width = size2; p2.height = size2; ripple2.setLayoutParams(p2); }
                
                // Layer 3 (outermost)
                ViewGroup.LayoutParams p3 = ripple3.getLayoutParams();
                if (p3 != null) { p3.width = size3; p3.height = size3; ripple3.setLayoutParams(p3); }
            }
        }

        // 3. Update bottom margin of the item view
        if (holder.itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            // The margin is set only when the parent hands out margin-capable layout params.
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            if (marginParams != null) {
                marginParams.bottomMargin = marginBottomSpacing;
                holder.itemView.setLayoutParams(marginParams);
            }
        }

        // 4. Update seat username text size
        if (holder.micName != null) {
            // Set in sp explicitly so 10 or 12 scales with the user's font setting.
            holder.micName.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }

        // 5. Seat label: user name when occupied, otherwise the seat number
        if (micSeat.isOccupied() && micSeat.getUserName() != null) {
            // This label may be overwritten below: locked seats show "Locked", occupied seats set
            // the user name again and open seats set the number again.
            holder.micName.setText(micSeat.getUserName());
        } else {
            holder.micName.setText(String.valueOf(micSeat.getMicNumber()));
        }

        Log.d("MicSeatAdapter", "Binding seat " + micSeat.getMicNumber() + ". Occupied: " + micSeat.isOccupied() + ", Image: " + micSeat.getUserImage());

        // Cleanup emoji animation view
        if (holder.emojiAnim != null) {
            // Any emoji left from the seat this view was last bound to is stopped and hidden
            // first; only the occupied-with-emoji path below makes it visible again.
            holder.emojiAnim.stopAnimation();
            holder.emojiAnim.setVisibility(View.GONE);
        }

        // The three looks are chosen by priority: locked beats occupied, and open is the fallback.
        if (micSeat.isLocked()) {
            holder.lockIcon.setVisibility(View.VISIBLE);
            // The image is set every time because the same lock view shows the mic image for open
            // seats.
            holder.lockIcon.setImageResource(R.drawable.lock_icon);
            holder.userImg.setVisibility(View.GONE);
            holder.micName.setText("Locked");
            // INVISIBLE rather than GONE keeps the frame's space in the layout, so the cell does
            // not change size between states.
            holder.seatFrame.setVisibility(View.INVISIBLE);
            if (holder.muteIcon != null) {
                holder.muteIcon.setVisibility(View.GONE);
            }
            if (holder.giftCountArea != null) {
                holder.giftCountArea.setVisibility(View.GONE);
            }
        } else if (micSeat.isOccupied()) {
            holder.lockIcon.setVisibility(View.GONE);
            holder.micName.setText(micSeat.getUserName());
            
            // First check for active emoji overlay
            if (micSeat.getActiveEmojiUrl() != null && !micSeat.getActiveEmojiUrl().isEmpty()) {
                holder.userImg.setVisibility(View.GONE);
                holder.seatFrame.setVisibility(View.INVISIBLE); // Hide default frame when emoji is playing
                
                if (holder.emojiAnim != null) {
                    holder.emojiAnim.setVisibility(View.VISIBLE);
                    String emojiUrl = micSeat.getActiveEmojiUrl();
                    // The format is chosen from the lowercased URL ending, so "Smile.SVGA" goes to
                    // SVGAManager, ".svg" goes to Glide decoded as a PictureDrawable with
                    // SvgSoftwareLayerSetter attached as listener, and any other ending is loaded
                    // by Glide as a normal image.
                    if (emojiUrl.toLowerCase().endsWith(".svga")) {
                        com.calbetro.zagolive.utils.SVGAManager.getInstance(holder.itemView.getContext()).playAnimation(emojiUrl, holder.emojiAnim, null);
                    } else if (emojiUrl.toLowerCase().endsWith(".svg")) {
                        com.bumptech.glide.Glide.with(holder.itemView.getContext())
                                .as(android.graphics.drawable.PictureDrawable.class)
                                .load(emojiUrl)
                                .listener(new com.calbetro.zagolive.utils.SvgSoftwareLayerSetter())
                                .into(holder.emojiAnim);
                    } else {
                        // Any other format is loaded through Glide
                        com.bumptech.glide.Glide.with(holder.itemView.getContext())
                                .load(emojiUrl)
                                .into(holder.emojiAnim);
                    }
                }
            } else {
                holder.userImg.setVisibility(View.VISIBLE);
                String userImage = micSeat.getUserImage();
                if (userImage != null && !userImage.isEmpty()) {
                    String finalImageUrl;
                    // Absolute URLs are used unchanged; anything else is treated as a path under
                    // ApiClient.PROFILE_IMG_URL, so "u42.jpg" becomes PROFILE_IMG_URL followed by
                    // "u42.jpg".
                    if (userImage.startsWith("http://") || userImage.startsWith("https://")) {
                        finalImageUrl = userImage;
                    } else {
                        finalImageUrl = ApiClient.PROFILE_IMG_URL + userImage;
                    }
                    Glide.with(holder.itemView.getContext())
                            .load(finalImageUrl)
                            .placeholder(R.drawable.ic_profile_placeholder)
                            .error(R.drawable.ic_profile_placeholder)
                            .into(holder.userImg);
                } else {
                    // The pending Glide request is cleared first so that a late load started for
                    // the view's previous seat cannot replace the placeholder.
                    Glide.with(holder.itemView.getContext()).clear(holder.userImg);
                    holder.userImg.setImageResource(R.drawable.ic_profile_placeholder);
                }

                // Set Frame (Decoration)
                if (micSeat.getUserFrame() != null && !micSeat.getUserFrame().isEmpty() && !micSeat.getUserFrame().equals("0")) {
                    holder.seatFrame.setVisibility(View.VISIBLE);
                    DecorationManager.showOnView(holder.seatFrame, ApiClient.getResolvedFrameUrl(micSeat.getUserFrame()));
                    // Top margin for username while a decoration frame is shown (currently 0dp)
                    try {
                        // The cast throws if the name's parent is not a LinearLayout; the
                        // exception is caught and printed, and the label keeps its old margin. The
                        // margin works out to 0 * density = 0 px, the same as the no-frame branch.
                        LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) holder.micName.getLayoutParams();
                        float scale = holder.itemView.getContext().getResources().getDisplayMetrics().density;
                        int topMarginPx = (int) (0 * scale);
                        nameParams.topMargin = topMarginPx;
                        holder.micName.setLayoutParams(nameParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    holder.seatFrame.setVisibility(View.INVISIBLE);
                    // Reset top margin
                    try {
                        LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) holder.micName.getLayoutParams();
                        nameParams.topMargin = 0;
                        holder.micName.setLayoutParams(nameParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // Set mute icon if muted
            if (holder.muteIcon != null) {
                // The mute icon follows isMuted only for occupied seats; the locked and open
                // branches hide it.
                holder.muteIcon.setVisibility(micSeat.isMuted() ? View.VISIBLE : View.GONE);
            }
        } else {
            holder.userImg.setVisibility(View.GONE);
            holder.lockIcon.setVisibility(View.VISIBLE);
            // An open seat shows the mic, not the lock a view last bound to a locked seat kept.
            holder.lockIcon.setImageResource(R.drawable.mic_image);
            // Open seats always show their number, even if a stale user name is still on the
            // model.
            holder.micName.setText(String.valueOf(micSeat.getMicNumber()));
            holder.seatFrame.setVisibility(View.INVISIBLE);
            
            // Hide mute indicator when there is no user present in this seat.
            if (holder.muteIcon != null) {
                holder.muteIcon.setVisibility(View.GONE);
            }

            if (holder.giftCountArea != null) {
                holder.giftCountArea.setVisibility(View.GONE);
            }
        }

        // Handle seat gift badge
        if (micSeat.isOccupied() && holder.giftCountArea != null) {
            holder.giftCountArea.setVisibility(View.VISIBLE);
            // Layout is requested after the badge turns visible so its size is measured again
            // before the counter text changes.
            holder.giftCountArea.requestLayout();
            updateGiftBadgeUI(holder.giftCountArea, holder.giftLottie, holder.giftCounter, micSeat.getGiftTotal());
        }

        // Handle speaking indicator (Radar Ripple)
        if (holder.speakingRipple != null) {
            // The ripple shows only for a seat that is occupied, unlocked, speaking and not muted;
            // any other mix takes the stop branch.
            if (micSeat.isOccupied() && !micSeat.isLocked() && micSeat.isSpeaking() && !micSeat.isMuted()) {
                boolean needsAnimation = false;
                // The pulse is restarted only when the ripple was hidden, or was visible with its
                // first layer's animation missing or ended. Rebinding a seat that is already
                // pulsing therefore does not restart the pulse. The first layer stands for all
                // three.
                if (holder.speakingRipple.getVisibility() != View.VISIBLE) {
                    holder.speakingRipple.setVisibility(View.VISIBLE);
                    needsAnimation = true;
                } else {
                    View ripple1Check = holder.speakingRipple.findViewById(R.id.ripple_1);
                    if (ripple1Check != null && (ripple1Check.getAnimation() == null || ripple1Check.getAnimation().hasEnded())) {
                        needsAnimation = true;
                    }
                }
                
                if (needsAnimation) {
                    View ripple1 = holder.speakingRipple.findViewById(R.id.ripple_1);
                    View ripple2 = holder.speakingRipple.findViewById(R.id.ripple_2);
                    View ripple3 = holder.speakingRipple.findViewById(R.id.ripple_3);
                    
                    if (ripple1 != null && ripple2 != null && ripple3 != null) {
                        // Re-apply sizing before starting the pulse
                        int rSize1 = holder.itemView.getResources().getDimensionPixelSize(
                                micSeats.size() > 12 ? R.dimen._45sdp : R.dimen._60sdp);
                        int rSize2 = holder.itemView.getResources().getDimensionPixelSize(
                                micSeats.size() > 12 ? R.dimen._55sdp : R.dimen._75sdp);
                        int rSize3 = holder.itemView.getResources().getDimensionPixelSize(
                                micSeats.size() > 12 ? R.dimen._65sdp : R.dimen._90sdp);

                        ViewGroup.LayoutParams rpParams = holder.speakingRipple.getLayoutParams();
                        if (rpParams != null) {
                            rpParams.width = rSize3;
                            rpParams.height = rSize3;
                            holder.speakingRipple.setLayoutParams(rpParams);
                        }

                        ViewGroup.LayoutParams rp1 = ripple1.getLayoutParams();
                        if (rp1 != null) { rp1.width = rSize1; rp1.height = rSize1; ripple1.setLayoutParams(rp1); }
                        ViewGroup.LayoutParams rp2 = ripple2.getLayoutParams();
                        if (rp2 != null) { rp2.width = rSize2; rp2.height = rSize2; ripple2.setLayoutParams(rp2); }
                        ViewGroup.LayoutParams rp3 = ripple3.getLayoutParams();
                        if (rp3 != null) { rp3.width = rSize3; rp3.height = rSize3; ripple3.setLayoutParams(rp3); }

                        // Each layer gets its own Animation instance loaded from its own resource,
                        // since one instance cannot drive several views.
                        Animation anim1 = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.radar_pulse_layer_1);
                        Animation anim2 = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.radar_pulse_layer_2);
                        Animation anim3 = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.radar_pulse_layer_3);
                        
                        ripple1.startAnimation(anim1);
                        ripple2.startAnimation(anim2);
                        ripple3.startAnimation(anim3);
                    }
                }
            } else {
                // Skipped when the ripple is already GONE. Otherwise every layer and the container
                // are cleared before hiding, so no layer keeps an animation on a view that will be
                // recycled.
                if (holder.speakingRipple.getVisibility() != View.GONE) {
                    View ripple1 = holder.speakingRipple.findViewById(R.id.ripple_1);
                    View ripple2 = holder.speakingRipple.findViewById(R.id.ripple_2);
                    View ripple3 = holder.speakingRipple.findViewById(R.id.ripple_3);
                    
                    if (ripple1 != null) ripple1.clearAnimation();
                    if (ripple2 != null) ripple2.clearAnimation();
                    if (ripple3 != null) ripple3.clearAnimation();
                    holder.speakingRipple.clearAnimation();
                    
                    holder.speakingRipple.setVisibility(View.GONE);
                }
            }
        }

        // The lambda captures this bind's MicSeat object, so a tap reports that object until the
        // cell is bound again.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMicClick(micSeat);
            }
        });
    }

    @Override
    public int getItemCount() {
        return micSeats != null ? micSeats.size() : 0;
    }

    /**
     * Loop through all visible view holders and start/stop pulse animations to prevent stale views.
     */
    public void updateAllVisibleSpeakingStates(RecyclerView recyclerView) {
        if (micSeats == null || recyclerView == null) return;
        // Positions that are not laid out return no holder and are skipped; those seats get their
        // ripple state at their next bind. This needs the given RecyclerView to be the one using
        // this adapter, so that positions match the list.
        for (int i = 0; i < micSeats.size(); i++) {
            MicSeat micSeat = micSeats.get(i);
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder instanceof MicViewHolder) {
                MicViewHolder holder = (MicViewHolder) viewHolder;
                if (holder.speakingRipple != null) {
                    // Uses the same show rule as onBindViewHolder and touches only the ripple, not
                    // labels, images or badges.
                    if (micSeat.isOccupied() && !micSeat.isLocked() && micSeat.isSpeaking() && !micSeat.isMuted()) {
                        View r1Check = holder.speakingRipple.findViewById(R.id.ripple_1);
                        // True only when the first layer has an animation that has not ended. The
                        // pulse restarts when the ripple is hidden or this is false, which is the
                        // same test as needsAnimation in onBindViewHolder.
                        boolean anRun = r1Check != null && r1Check.getAnimation() != null && !r1Check.getAnimation().hasEnded();
                        if (holder.speakingRipple.getVisibility() != View.VISIBLE || !anRun) {
                            holder.speakingRipple.setVisibility(View.VISIBLE);
                            View ripple1 = holder.speakingRipple.findViewById(R.id.ripple_1);
                            View ripple2 = holder.speakingRipple.findViewById(R.id.ripple_2);
                            View ripple3 = holder.speakingRipple.findViewById(R.id.ripple_3);
                            if (ripple1 != null && ripple2 != null && ripple3 != null) {
                                int rSize1 = holder.itemView.getResources().getDimensionPixelSize(
                                        micSeats.size() > 12 ? R.dimen._45sdp : R.dimen._60sdp);
                                int rSize2 = holder.itemView.getResources().getDimensionPixelSize(
                                        micSeats.size() > 12 ? R.dimen._55sdp : R.dimen._75sdp);
                                int rSize3 = holder.itemView.getResources().getDimensionPixelSize(
                                        micSeats.size() > 12 ? R.dimen._65sdp : R.dimen._90sdp);

                                ViewGroup.LayoutParams rpParams = holder.speakingRipple.getLayoutParams();
                                if (rpParams != null) {
                                    rpParams.width = rSize3;
                                    rpParams.height = rSize3;
                                    holder.speakingRipple.setLayoutParams(rpParams);
                                }

                                ViewGroup.LayoutParams rp1 = ripple1.getLayoutParams();
                                if (rp1 != null) { rp1.width = rSize1; rp1.height = rSize1; ripple1.setLayoutParams(rp1); }
                                ViewGroup.LayoutParams rp2 = ripple2.getLayoutParams();
                                if (rp2 != null) { rp2.width = rSize2; rp2.height = rSize2; ripple2.setLayoutParams(rp2); }
                                ViewGroup.LayoutParams rp3 = ripple3.getLayoutParams();
                                if (rp3 != null) { rp3.width = rSize3; rp3.height = rSize3; ripple3.setLayoutParams(rp3); }

                                Animation anim1 = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.radar_pulse_layer_1);
                                Animation anim2 = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.radar_pulse_layer_2);
                                Animation anim3 = AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.radar_pulse_layer_3);

                                ripple1.startAnimation(anim1);
                                ripple2.startAnimation(anim2);
                                ripple3.startAnimation(anim3);
                            }
                        }
                    } else {
                        // Like the bind path, it clears each layer and the container, then hides
                        // the ripple only if it is not already GONE.
                        if (holder.speakingRipple.getVisibility() != View.GONE) {
                            View ripple1 = holder.speakingRipple.findViewById(R.id.ripple_1);
                            View ripple2 = holder.speakingRipple.findViewById(R.id.ripple_2);
                            View ripple3 = holder.speakingRipple.findViewById(R.id.ripple_3);
                            if (ripple1 != null) ripple1.clearAnimation();
                            if (ripple2 != null) ripple2.clearAnimation();
                            if (ripple3 != null) ripple3.clearAnimation();
                            holder.speakingRipple.clearAnimation();
                            holder.speakingRipple.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns at once when there is no badge area. The lottie view and counter are optional and
     * are skipped when null.
     */
    public static void updateGiftBadgeUI(View giftArea, com.airbnb.lottie.LottieAnimationView lottieView, TextView tvCounter, long giftCount) {
        if (giftArea == null) return;

        // The color tier switches at 5000: 4999 gets the blue background and blue fire, and 5000
        // or more gets red.
        boolean isRed = giftCount >= 5000;

        // 1. Swap background directly
        giftArea.setBackgroundResource(isRed ? R.drawable.bg_gift_count_red : R.drawable.bg_gift_count_blue);

        // 2. Swap Lottie animation safely using raw res IDs
        if (lottieView != null) {
            int targetRawRes = isRed ? R.raw.red_fire : R.raw.blue_fire;

            // Only swap if we're changing to a different animation
            Object currentTag = lottieView.getTag();
            // The tag holds the raw resource id last loaded into this view, compared as a boxed
            // Integer. Repeated updates within one tier do not reload or restart the animation.
            // The tag is set before loading, so a failed load is not retried for the same tier.
            if (currentTag == null || !currentTag.equals(targetRawRes)) {
                lottieView.setTag(targetRawRes);
                try {
                    lottieView.setAnimation(targetRawRes);
                    lottieView.playAnimation();
                } catch (Throwable t) {
                    android.util.Log.w("MicSeatAdapter", "Failed to load Lottie raw res (" + targetRawRes + "): " + t.getMessage());
                }
            }
        }

        // 3. Update text value
        if (tvCounter != null) {
            // Layout is requested because the formatted text can change width, for example from
            // "999" to "1.0K".
            tvCounter.setText(formatGiftValueStatic(giftCount));
            tvCounter.requestLayout();
        }
    }

    /**
     * Values of one million or more get one decimal and M, values of 1000 or more get one decimal
     * and K, and smaller or negative values are printed as they are. For example 999 gives "999",
     * 1500 gives "1.5K" and 2,345,678 gives "2.3M". Locale.US keeps the decimal point a dot.
     */
    private static String formatGiftValueStatic(long value) {
        if (value >= 1_000_000) {
            return String.format(Locale.US, "%.1fM", value / 1_000_000.0);
        } else if (value >= 1_000) {
            return String.format(Locale.US, "%.1fK", value / 1_000.0);
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Instance form that calls the static formatter.
     */
    private String formatGiftValue(long value) {
        return formatGiftValueStatic(value);
    }

    /**
     * Looks up each child view once per inflation; an id missing from the layout leaves its field
     * null. The bind code null-checks the optional views, but uses lockIcon, userImg, micName and
     * seatFrame directly.
     */
    static class MicViewHolder extends RecyclerView.ViewHolder {
        LinearLayout micCard;
        ImageView lockIcon;
        CircleImageView userImg;
        TextView micName;
        SVGAImageView seatFrame;
        ImageView muteIcon;
        SVGAImageView emojiAnim;
        View speakingRipple;
        LinearLayout giftCountArea;
        com.airbnb.lottie.LottieAnimationView giftLottie;
        TextView giftCounter;

        public MicViewHolder(View itemView) {
            super(itemView);
            micCard = itemView.findViewById(R.id.mic_card);
            lockIcon = itemView.findViewById(R.id.seat_lock_icon);
            userImg = itemView.findViewById(R.id.mic_user_img);
            micName = itemView.findViewById(R.id.mic_user_name);
            seatFrame = itemView.findViewById(R.id.seat_frame);
            muteIcon = itemView.findViewById(R.id.muteIconId);
            emojiAnim = itemView.findViewById(R.id.seat_emoji_anim);
            giftCountArea = itemView.findViewById(R.id.normalUserGiftCountArea);
            giftLottie = itemView.findViewById(R.id.normalUserGiftLottie);
            giftCounter = itemView.findViewById(R.id.normalUserGiftCounter);
            speakingRipple = itemView.findViewById(R.id.speaking_ripple);
        }
    }
}
