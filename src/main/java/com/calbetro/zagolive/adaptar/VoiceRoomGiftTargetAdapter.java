/*
 * Shows the users a gift can go to in a voice room, each as a round avatar with a selection ring
 * and a home icon for the host. The adapter keeps the caller's list itself rather than a copy, so
 * selection flags changed on GiftTarget objects appear only after the caller notifies the adapter.
 * Taps go to OnTargetClickListener with the tapped target, and the adapter itself never changes
 * selection.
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
import com.calbetro.zagolive.model.GiftTarget;
import com.calbetro.zagolive.network.room.ApiClient;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class VoiceRoomGiftTargetAdapter extends RecyclerView.Adapter<VoiceRoomGiftTargetAdapter.ViewHolder> {

    /**
     * Held by reference: getItemCount and onBindViewHolder read it directly, so it must not be
     * null, and changes to it need a notify call from the caller.
     */
    private List<GiftTarget> targets;
    private OnTargetClickListener listener;

    public interface OnTargetClickListener {
        void onTargetClick(GiftTarget target);
    }

    public VoiceRoomGiftTargetAdapter(List<GiftTarget> targets, OnTargetClickListener listener) {
        this.targets = targets;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_voice_room_gift_target, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GiftTarget target = targets.get(position);

        // Set avatar with Glide; relative paths are resolved against the profile image base URL
        String imageUrl = target.getAvatar();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
                imageUrl = ApiClient.PROFILE_IMG_URL + imageUrl;
            }
            Glide.with(holder.itemView.getContext())
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .error(R.drawable.ic_profile_placeholder)
                    .into(holder.ivTargetAvatar);
        } else {
            // Clearing cancels any Glide load still pending on this reused view, so an earlier
            // target's avatar cannot arrive after the placeholder is set.
            Glide.with(holder.itemView.getContext()).clear(holder.ivTargetAvatar);
            holder.ivTargetAvatar.setImageResource(R.drawable.ic_profile_placeholder);
        }

        // Selection state
        if (target.isSelected()) {
            // Selected targets get an orange_color_dark ring. The else branch must reset it
            // because a reused holder may still carry the ring from a selected row.
            holder.ivTargetAvatar.setBorderColor(holder.itemView.getContext().getResources().getColor(R.color.orange_color_dark)); // selected ring
        } else {
            // Colour 0 is fully transparent in ARGB, so the ring disappears while the border width
            // stays.
            holder.ivTargetAvatar.setBorderColor(0);
        }

        // Show home icon for host
        if (target.isHost()) {
            // The host row shows the home icon and hides the status text; for other rows both
            // views end up hidden whatever the status holds.
            holder.ivTargetHome.setVisibility(View.VISIBLE);
            holder.tvTargetStatus.setVisibility(View.GONE);
        } else {
            if (target.getStatus() != null && !target.getStatus().isEmpty()) {
                holder.ivTargetHome.setVisibility(View.GONE);
                holder.tvTargetStatus.setVisibility(View.GONE);
            } else {
                holder.ivTargetHome.setVisibility(View.GONE);
                holder.tvTargetStatus.setVisibility(View.GONE);
            }
        }

        holder.itemView.setOnClickListener(v -> {
            // With a null listener a tap is ignored.
            if (listener != null) {
                listener.onTargetClick(target);
            }
        });
    }

    @Override
    public int getItemCount() {
        return targets.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivTargetAvatar;
        TextView tvTargetStatus;
        ImageView ivTargetHome;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivTargetAvatar = itemView.findViewById(R.id.ivTargetAvatar);
            tvTargetStatus = itemView.findViewById(R.id.tvTargetStatus);
            ivTargetHome = itemView.findViewById(R.id.ivTargetHome);
        }
    }
}
