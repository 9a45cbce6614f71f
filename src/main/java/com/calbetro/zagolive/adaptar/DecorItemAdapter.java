/*
 * Shows the user's decoration items with purchased and remaining days, a media preview and a
 * Use/Remove button. Items flagged as SVGA play through SVGAManager in an SVGA player and fall
 * back to a static Glide image if the animation reports an error; other items load straight into
 * the static image view. The list is held by reference from the caller, so the caller changes it
 * and notifies the adapter itself. Tapping the button switches the row to a spinner and hands the
 * item and its position to the listener; the row leaves that state only on its next bind.
 */
package com.calbetro.zagolive.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.model.UserDecorItem;
import com.calbetro.zagolive.utils.SVGAManager;
import com.bumptech.glide.Glide;
import com.opensource.svgaplayer.SVGAImageView;

import java.util.List;

public class DecorItemAdapter extends RecyclerView.Adapter<DecorItemAdapter.ViewHolder> {

    /**
     * Caller-owned list, not copied; binding and getItemCount read it directly.
     */
    private final List<UserDecorItem> items;
    private final Context context;
    private final OnItemInteractionListener listener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvOriginalDays, tvRemainingTime, tvUseStatus;
        ImageView staticImage, previewIcon;
        SVGAImageView svgaPlayer;
        View btnUse;
        LinearLayout btnUseBg;
        ProgressBar progressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            tvOriginalDays = itemView.findViewById(R.id.tvOriginalDaysId);
            tvRemainingTime = itemView.findViewById(R.id.tvRemainingTimeId);
            tvUseStatus = itemView.findViewById(R.id.tvUseStatusId);
            previewIcon = itemView.findViewById(R.id.decorPreviewId);
            staticImage = itemView.findViewById(R.id.decorStaticImageId);
            svgaPlayer = itemView.findViewById(R.id.decorSvgaPlayerId);
            btnUse = itemView.findViewById(R.id.btnUseId);
            btnUseBg = itemView.findViewById(R.id.btnUseBgId);
            progressBar = itemView.findViewById(R.id.decorProgressBarId);

            // Attach listener to handle animation lifecycle
            svgaPlayer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // The animation restarts only when one is already loaded into the player, so a
                    // row re-entering the window resumes what it showed before.
                    if (svgaPlayer.getDrawable() != null) {
                        svgaPlayer.startAnimation();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Detaching always stops the player, so rows scrolled out of the window stop
                    // animating.
                    svgaPlayer.stopAnimation();
                }
            });
        }
    }

    /**
     * Callbacks for the two tappable parts of a row; onUseClick also gets the adapter position the
     * row was bound at.
     */
    public interface OnItemInteractionListener {
        void onPreviewClick(UserDecorItem item);

        void onUseClick(UserDecorItem item, int position);
    }

    public DecorItemAdapter(Context context, List<UserDecorItem> items, OnItemInteractionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_decor, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserDecorItem item = items.get(position);

        // Only exactly 1 takes the singular, so 1 gives "1 Day" and 30 gives "30 Days".
        holder.tvOriginalDays
                .setText(item.getPurchasedValidity() + (item.getPurchasedValidity() == 1 ? " Day" : " Days"));
        holder.tvRemainingTime.setText(item.getDaysLeft() + " Days Left");

        String mediaUrl = item.getAbsoluteImageUrl();

        // The two views swap visibility on both paths, so a recycled row shows only the view that
        // fits the current item.
        if (item.isSvga()) {
            holder.svgaPlayer.setVisibility(View.VISIBLE);
            holder.staticImage.setVisibility(View.GONE);

            SVGAManager.getInstance(context).playAnimation(mediaUrl, holder.svgaPlayer,
                    null, true, new SVGAManager.AnimationCallback() {
                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onError() {
                            // Posting to the player view runs the swap on the UI thread whichever
                            // thread delivers the error; the same URL is then loaded as a plain
                            // image through Glide.
                            holder.svgaPlayer.post(() -> {
                                holder.svgaPlayer.setVisibility(View.GONE);
                                holder.staticImage.setVisibility(View.VISIBLE);
                                Glide.with(context).load(mediaUrl).placeholder(R.drawable.no_data_icon)
                                        .into(holder.staticImage);
                            });
                        }
                    });
        } else {
            holder.svgaPlayer.setVisibility(View.GONE);
            holder.staticImage.setVisibility(View.VISIBLE);
            Glide.with(context).load(mediaUrl).placeholder(R.drawable.no_data_icon).into(holder.staticImage);
        }

        // Every bind clears the loading state, so redrawing the row after a use request puts the
        // label back in place of the spinner.
        holder.progressBar.setVisibility(View.GONE);
        holder.tvUseStatus.setVisibility(View.VISIBLE);

        // Both states leave the button enabled; only the label and the background show whether the
        // item is in use.
        if (item.isActive()) {
            holder.tvUseStatus.setText("Remove");
            holder.btnUseBg.setBackgroundResource(R.drawable.bg_green_gradient);
            holder.btnUse.setEnabled(true);
        } else {
            holder.tvUseStatus.setText("Use");
            holder.btnUseBg.setBackgroundResource(R.drawable.decor_use_card_border);
            holder.btnUse.setEnabled(true);
        }

        // Nothing happens without a listener, so the spinner appears only when someone will
        // receive the tap.
        holder.btnUse.setOnClickListener(v -> {
            if (listener != null) {
                // Show loading state immediately
                holder.tvUseStatus.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);

                // The position passed is the one captured when this row was bound.
                listener.onUseClick(item, position);
            }
        });

        holder.previewIcon.setOnClickListener(v -> {
            if (listener != null)
                listener.onPreviewClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
