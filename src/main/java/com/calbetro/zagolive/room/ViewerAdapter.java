package com.calbetro.zagolive.room;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.decoration.DecorationView;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Viewer rows of a room. One class serves both UI variants through {@code compact}:
 * <ul>
 *   <li>compact -> {@code item_room_viewer} avatar rows with a star plate.</li>
 *   <li>full -> {@code item_viewer_row} rows with name, "Host" caption and an
 *       optional kick button.</li>
 * </ul>
 * The avatar overlay comes from the frame resolved for the member's badge, falling
 * back to the member's own frame. Owners get the "Host" caption instead of a kick button.
 */
public class ViewerAdapter extends RecyclerView.Adapter<ViewerAdapter.Holder> {

    /** Called when a viewer row is clicked. */
    public interface OnViewerClick {
        void onViewerClick(RoomModels.RoomMember member);
    }

    /** Full mode: called when the kick button of a viewer is clicked. */
    public interface OnKick {
        void onKick(RoomModels.RoomMember member);
    }

    private final boolean compact;
    private final OnViewerClick clickListener;
    private OnKick kickListener;
    private final List<RoomModels.RoomMember> items = new ArrayList<>();

    public ViewerAdapter(boolean compact, OnViewerClick clickListener) {
        this.compact = compact;
        this.clickListener = clickListener;
        // Item ids are derived from the member id.
        setHasStableIds(true);
    }

    /** Show the kick button on non-owner rows. */
    public void enableKick(OnKick kickListener) {
        this.kickListener = kickListener;
        // Rebinds the rows already on screen so their kick buttons appear without a new submit.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The row id is the hash of the member id, so each member keeps its id when the list is
        // replaced; a null member id throws here.
        return items.get(position).id.hashCode();
    }

    /** Replace contents; null-tolerant, {@code limit <= 0} means unbounded. */
    public void submit(List<RoomModels.RoomMember> list, int limit) {
        items.clear();
        if (list != null) {
            for (RoomModels.RoomMember member : list) {
                // The first members of the list are kept in order: with limit 3 and five members,
                // the last two are dropped.
                if (limit > 0 && items.size() >= limit) break;
                items.add(member);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(
                compact ? R.layout.item_room_viewer : R.layout.item_viewer_row,
                parent, false);
        return new Holder(root, compact);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        RoomModels.RoomMember member = items.get(position);
        Glide.with(holder.avatar)
                .load(member.avatarUrl)
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img)
                .into(holder.avatar);

        // The badge's package frame takes precedence over the member's own frame.
        ApiModels.Decoration pkgFrame =
                AppConfigManager
                        .get(holder.itemView.getContext())
                        .packageFrame(member.badge);
        Log.i("FRAME_FX", "viewer=" + member.id
                + " badge=" + (member.badge == null ? "null" : member.badge.category)
                + " pkgFrame=" + (pkgFrame != null)
                + " ownFrame=" + (member.frame != null));
        // Without any frame the star plate is shown: one star per 100,000 diamonds.
        boolean hasFrame = pkgFrame != null || member.frame != null;
        holder.frame.show(pkgFrame != null ? pkgFrame : member.frame);

        // starBox is only looked up in compact mode, so full rows skip the star plate entirely.
        if (holder.starBox != null) {
            if (hasFrame) {
                holder.starBox.setVisibility(View.GONE);
            } else {
                long diamonds = 0L;
                try {
                    diamonds = Long.parseLong(member.diamonds != null ? member.diamonds : "0");
                } catch (NumberFormatException ignored) { }
                // Integer division truncates, so 250,000 diamonds give 2 stars and 99,999 give 0.
                // A null or non-numeric count is treated as 0 and shows 0 stars.
                long stars = diamonds / Numbers.DIAMONDS_PER_STAR;
                holder.starCount.setText(String.valueOf(stars));
                holder.starBox.setVisibility(View.VISIBLE);
            }
        }

        // Compact holders have null name, sub and kick views, so only the full variant touches
        // them.
        if (!compact) {
            holder.name.setText(member.name);
            // Visibility is set in both branches because a recycled row may have shown the caption
            // for a previous owner.
            holder.sub.setVisibility(member.isOwner ? View.VISIBLE : View.GONE);
            if (member.isOwner) {
                holder.sub.setText(R.string.host_label);
            }
        }

        // The listener is fixed at construction, so when it is null no row ever gets a click
        // handler.
        if (clickListener != null) {
            holder.itemView.setOnClickListener(v -> clickListener.onViewerClick(member));
        }

        if (holder.kick != null) {
            boolean canKick = kickListener != null && !member.isOwner;
            holder.kick.setVisibility(canKick ? View.VISIBLE : View.GONE);
            // Recycled rows keep old listeners, so a row that may not kick gets a null listener,
            // not just a hidden button.
            holder.kick.setOnClickListener(
                    canKick ? v -> kickListener.onKick(member) : null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(Holder holder) {
        // Release the frame overlay of the row being recycled.
        holder.frame.reset();
        super.onViewRecycled(holder);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final CircleImageView avatar;
        final DecorationView frame;
        final TextView name;
        final TextView sub;
        final TextView kick;
        /** Star plate, null on the full variant. */
        View starBox;
        TextView starCount;

        Holder(View root, boolean compact) {
            super(root);
            // Each branch looks up the ids of its own layout; the view type is never checked
            // because one adapter instance inflates only one layout.
            if (compact) {
                avatar = root.findViewById(R.id.viewerAvatarId);
                frame = root.findViewById(R.id.viewerFrameId);
                starBox = root.findViewById(R.id.viewerStarBoxId);
                starCount = root.findViewById(R.id.viewerStarCountId);
                name = null;
                sub = null;
                kick = null;
            } else {
                avatar = root.findViewById(R.id.rowAvatarId);
                frame = root.findViewById(R.id.rowFrameId);
                name = root.findViewById(R.id.rowNameId);
                sub = root.findViewById(R.id.rowSubId);
                kick = root.findViewById(R.id.rowKickBtnId);
            }
        }
    }
}
