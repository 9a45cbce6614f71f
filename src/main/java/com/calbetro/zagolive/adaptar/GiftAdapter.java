/*
 * Shows a grid of gifts in which one cell at a time can be selected, and reports each selection to
 * a listener. A full bind loads the static image (thumbnail, a video frame, the image URL, or a
 * placeholder) and applies the selection look. A click moves selectedPosition and rebinds the old
 * and new cells with the "selection" payload. That payload bind only swaps the border, the pulse
 * scaling and the SVGA playback. The pulse's ObjectAnimator is kept as the tag of giftImageArea,
 * so later binds and recycling can find and cancel it.
 */
package com.calbetro.zagolive.adaptar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.model.GiftItem;
import com.bumptech.glide.Glide;
import com.opensource.svgaplayer.SVGAImageView;

import java.util.List;

public class GiftAdapter extends RecyclerView.Adapter<GiftAdapter.GiftViewHolder> {

    /**
     * Stored as given, without a copy; getItemCount treats a null list as empty.
     */
    private List<GiftItem> giftItems;
    private OnGiftClickListener listener;

    /**
     * Adapter position of the selected cell; only a click changes it. Both bind paths compare it
     * with the bound position to choose the bordered, pulsing look.
     */
    private int selectedPosition = -1; // -1 means no item is pre-selected

    /**
     * Called after the selection has moved and both affected cells have been notified.
     */
    public interface OnGiftClickListener {
        void onGiftClick(GiftItem item);
    }

    public GiftAdapter(List<GiftItem> giftItems, OnGiftClickListener listener) {
        this.giftItems = giftItems;
        this.listener = listener;
    }

    @NonNull
    @Override
    public GiftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_gift, parent, false);
        return new GiftViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GiftViewHolder holder, int position, @NonNull List<Object> payloads) {
        // A non-empty payload (only "selection" is sent here) updates just the border, the pulse
        // and the SVGA playback. Image and text are left as they are. An empty payload goes
        // through super, which runs the full two-argument bind.
        if (!payloads.isEmpty()) {
            GiftItem item = giftItems.get(position);
            if (position == selectedPosition) {
                holder.itemView.setBackgroundResource(R.drawable.selected_gift_area_border);
                if (item.isSvga()) {
                    holder.svgaImage.setVisibility(android.view.View.VISIBLE);
                    holder.imgGift.setVisibility(android.view.View.INVISIBLE);
                    com.calbetro.zagolive.utils.SVGAManager.getInstance().playAnimation(item.getAbsoluteImageUrl(), holder.svgaImage, holder.imgGift, true, false, null);
                }
                startPulseAnimation(holder.giftImageArea);
            } else {
                holder.itemView.setBackgroundResource(android.R.color.transparent);
                holder.svgaImage.setVisibility(android.view.View.INVISIBLE);
                holder.imgGift.setVisibility(android.view.View.VISIBLE);
                holder.svgaImage.setTag(null);
                holder.svgaImage.stopAnimation();
                holder.svgaImage.setVideoItem(null);
                stopPulseAnimation(holder.giftImageArea);
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Cancels the animator stored in the tag, if there is one, and resets scale to 1 even when
     * there is none. Without the reset, a cell stopped mid-cycle, say at 1.1x, would stay
     * enlarged.
     */
    private void stopPulseAnimation(View view) {
        if (view.getTag() instanceof android.animation.ObjectAnimator) {
            ((android.animation.ObjectAnimator) view.getTag()).cancel();
            view.setTag(null);
        }
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
    }

    /**
     * Any animator already on the view is cancelled first, so repeated selection binds never stack
     * two animators on the same properties. Both axes scale from 0.85 to 1.15 over 1000 ms and
     * then reverse, so one grow-and-shrink cycle takes 2000 ms and repeats until cancelled.
     */
    private void startPulseAnimation(View view) {
        if (view.getTag() instanceof android.animation.ObjectAnimator) {
            ((android.animation.ObjectAnimator) view.getTag()).cancel();
        }

        android.animation.PropertyValuesHolder scaleX = android.animation.PropertyValuesHolder.ofFloat(View.SCALE_X, 0.85f, 1.15f);
        android.animation.PropertyValuesHolder scaleY = android.animation.PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.85f, 1.15f);

        android.animation.ObjectAnimator animator = android.animation.ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        animator.setDuration(1000);
        animator.setRepeatCount(android.animation.ObjectAnimator.INFINITE);
        animator.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
        animator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        animator.start();

        // stopPulseAnimation and onViewRecycled find the animator through this tag; without it the
        // pulse would keep running on a recycled view.
        view.setTag(animator);
    }

    @Override
    public void onBindViewHolder(@NonNull GiftViewHolder holder, int position) {
        GiftItem giftItem = giftItems.get(position);

        holder.tvName.setText(giftItem.getName());
        // %,d adds the default locale's grouping separators, e.g. a price of 12500 shows as 12,500
        // in an English locale.
        holder.tvPrice.setText(String.format("%,d", giftItem.getPrice()));
        String thumbnailUrl = giftItem.getAbsoluteThumbnailUrl();
        // Despite the name, this is the gift's main image URL for every gift type; the video and
        // plain-image branches below load it as well.
        String svgaUrl = giftItem.getAbsoluteImageUrl();

        // Default states safety
        holder.imgGift.setVisibility(android.view.View.VISIBLE);
        holder.svgaImage.setVisibility(android.view.View.INVISIBLE);

        // Prefer the static thumbnail; without one, load the gift image itself where Glide can
        if (thumbnailUrl != null) {
            Glide.with(holder.itemView.getContext())
                    .load(thumbnailUrl)
                    .placeholder(R.drawable.coin_image)
                    .into(holder.imgGift);
        } else if (giftItem.isVideo()) {
            // Video gift with no thumbnail: asBitmap makes Glide decode a single frame of the
            // video as the static image, with the coin image shown on error as well.
            Glide.with(holder.itemView.getContext())
                    .asBitmap()
                    .load(svgaUrl)
                    .placeholder(R.drawable.coin_image)
                    .error(R.drawable.coin_image)
                    .into(holder.imgGift);
        } else if (!giftItem.isSvga()) {
            // Neither video nor SVGA: the image URL is loaded directly.
            Glide.with(holder.itemView.getContext())
                    .load(svgaUrl)
                    .placeholder(R.drawable.coin_image)
                    .into(holder.imgGift);
        } else {
            // SVGA and no thumbnail — just show placeholder
            holder.imgGift.setImageResource(R.drawable.coin_image);
        }

        // Selected cells get the border and the pulse; only SVGA gifts also switch to the animated
        // view, while other types keep the static image.
        if (position == selectedPosition) {
            holder.itemView.setBackgroundResource(R.drawable.selected_gift_area_border);
            if (giftItem.isSvga()) {
                // Show the SVGA animation in place of the static image
                holder.svgaImage.setVisibility(android.view.View.VISIBLE);
                holder.imgGift.setVisibility(android.view.View.INVISIBLE);
                
                com.calbetro.zagolive.utils.SVGAManager.getInstance().playAnimation(svgaUrl, holder.svgaImage, holder.imgGift, true, false, null);
            }
            startPulseAnimation(holder.giftImageArea);
        } else {
            // Drops the border, any SVGA item and any pulse left over from an earlier selected
            // binding of this holder.
            holder.itemView.setBackgroundResource(android.R.color.transparent);
            holder.svgaImage.setVisibility(android.view.View.INVISIBLE);
            holder.svgaImage.stopAnimation();
            holder.svgaImage.setVideoItem(null); // Force clear any stale decoding state
            stopPulseAnimation(holder.giftImageArea);
        }

        // Set again on each bind, capturing the position this bind used. With a null listener a
        // click does nothing, and the selection does not change either.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                int previousSelected = selectedPosition;
                selectedPosition = position;

                // Partial rebind with a payload so only the selection state is updated
                if (previousSelected != -1) {
                    // The old cell is rebound with the payload so it loses its border, pulse and
                    // SVGA playback without reloading its image.
                    notifyItemChanged(previousSelected, "selection");
                }
                // Notified even when this cell was already selected, so its pulse restarts and
                // playAnimation is called again.
                notifyItemChanged(selectedPosition, "selection");

                // Runs after both notify calls, so the two cells are already queued for rebinding
                // when the listener learns of the new gift.
                listener.onGiftClick(giftItem);
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull GiftViewHolder holder) {
        // Releases whatever a selected binding may have left running (SVGA item, pulse animator,
        // Glide load still aimed at imgGift) before the holder is reused.
        super.onViewRecycled(holder);
        // Stop SVGA playback and release its item
        holder.svgaImage.setTag(null);
        holder.svgaImage.stopAnimation();
        holder.svgaImage.setVideoItem(null);
        if (holder.giftImageArea.getTag() instanceof android.animation.ObjectAnimator) {
            ((android.animation.ObjectAnimator) holder.giftImageArea.getTag()).cancel();
        }
        holder.giftImageArea.setTag(null);
        
        // Clear the pending Glide request for this image
        Glide.with(holder.itemView.getContext()).clear(holder.imgGift);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return giftItems != null ? giftItems.size() : 0;
    }

    static class GiftViewHolder extends RecyclerView.ViewHolder {
        View giftImageArea;
        SVGAImageView svgaImage;
        ImageView imgGift, imgDiamond;
        TextView tvName, tvPrice;

        public GiftViewHolder(@NonNull View itemView) {
            super(itemView);
            giftImageArea = itemView.findViewById(R.id.giftImageArea);
            svgaImage = itemView.findViewById(R.id.svgaGiftImage);
            imgGift = itemView.findViewById(R.id.imgGift);
            tvName = itemView.findViewById(R.id.tvGiftName);
            tvPrice = itemView.findViewById(R.id.tvGiftPrice);
            imgDiamond = itemView.findViewById(R.id.imgDiamond);
        }
    }
}
