/*
 * Shows the seats of a voice room in a RecyclerView. submit replaces the whole list and rebinds
 * every row, while setSpeaking swaps the set of speaking uids and sends a "speaking" payload so
 * that rows only refresh their talking ring. A full bind goes through SeatHolder.bind, which picks
 * the empty, locked or occupied look and then calls bindSpeaking. Recycling a row resets its
 * decoration frame. A click on a row hands that row's seat to the listener.
 */
package com.calbetro.zagolive.room;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.decoration.DecorationView;
import com.calbetro.zagolive.network.model.RoomModels;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SeatAdapter extends RecyclerView.Adapter<SeatAdapter.SeatHolder>
{

    public interface OnSeatClick
    {
        void onSeatClick(RoomModels.Seat seat);
    }

    /**
     * The adapter keeps its own list, which submit clears and refills, so a caller changing its
     * own list afterwards does not change the rows until the next submit.
     */
    private final List<RoomModels.Seat> seats = new ArrayList<>();
    /**
     * One set is shared by every holder and read at bind time, so a rebind always sees the latest
     * speakers.
     */
    private final Set<Integer> speakingUids = new HashSet<>();
    private final OnSeatClick clickListener;

    public SeatAdapter(OnSeatClick clickListener)
    {
        this.clickListener = clickListener;
        // Stable ids come from seat.index, so each index must be unique within a submitted list.
        // Two seats with the same index would give two rows the same id.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position)
    {
        return seats.get(position).index;
    }

    /**
     * A null list clears every row. notifyDataSetChanged makes each visible row do a full bind,
     * with no payload.
     */
    public void submit(List<RoomModels.Seat> next)
    {
        seats.clear();
        if (null != next) {
            seats.addAll(next);
        }
        notifyDataSetChanged();
    }

    /**
     * uids must not be null, because addAll on null throws. The "speaking" payload sends each row
     * through the partial bind and skips avatar loading.
     */
    public void setSpeaking(Set<Integer> uids)
    {
        speakingUids.clear();
        speakingUids.addAll(uids);
        notifyItemRangeChanged(0, seats.size(), "speaking");
    }

    @NonNull
    @Override
    public SeatHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voice_seat, parent, false);
        return new SeatHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SeatHolder holder, int position, @NonNull List<Object> payloads)
    {
        // A bind that carries a "speaking" payload only updates the ring. A bind with no payload,
        // or with only other payloads, falls through to the full bind.
        if (!payloads.isEmpty() && payloads.contains("speaking")) {
            holder.bindSpeaking(seats.get(position), speakingUids);
        }
        else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SeatHolder holder, int position)
    {
        holder.bind(seats.get(position), speakingUids, clickListener);
    }

    @Override
    public int getItemCount()
    {
        return seats.size();
    }

    @Override
    public void onViewRecycled(@NonNull SeatHolder holder)
    {
        // Clearing the frame here keeps the previous seat's decoration from showing on a recycled
        // row before it is bound again.
        holder.frame.reset();
        super.onViewRecycled(holder);
    }

    static class SeatHolder extends RecyclerView.ViewHolder
    {
        final View ring;
        final ImageView empty;
        final CircleImageView avatar;
        final DecorationView frame;
        final ImageView lock;
        final ImageView muted;
        final TextView name;

        SeatHolder(@NonNull View itemView)
        {
            super(itemView);
            ring = itemView.findViewById(R.id.seatSpeakingRingId);
            empty = itemView.findViewById(R.id.seatEmptyId);
            avatar = itemView.findViewById(R.id.seatAvatarId);
            frame = itemView.findViewById(R.id.seatFrameId);
            lock = itemView.findViewById(R.id.seatLockId);
            muted = itemView.findViewById(R.id.seatMutedId);
            name = itemView.findViewById(R.id.seatNameId);
        }

        void bind(RoomModels.Seat seat, Set<Integer> speaking, OnSeatClick listener)
        {
            // The listener is set again on every bind so that it holds the seat now at this
            // position, not the seat from an earlier bind.
            itemView.setOnClickListener(v -> listener.onSeatClick(seat));
            if (seat.isEmpty()) {
                avatar.setVisibility(View.GONE);
                frame.reset();
                // A locked empty seat shows the lock icon and an unlocked one shows the empty
                // placeholder, never both. The label counts from one, so index 0 shows as seat 1.
                lock.setVisibility(seat.isLocked ? View.VISIBLE : View.GONE);
                empty.setVisibility(seat.isLocked ? View.GONE : View.VISIBLE);
                muted.setVisibility(View.GONE);
                name.setText(itemView.getContext().getString(R.string.seat_number_n, seat.index + 1));
            }
            else {
                empty.setVisibility(View.GONE);
                lock.setVisibility(View.GONE);
                avatar.setVisibility(View.VISIBLE);
                Glide.with(avatar)
                    .load(seat.user.avatarUrl)
                    .placeholder(R.drawable.sample_profile_img)
                    .error(R.drawable.sample_profile_img)
                    .into(avatar);
                frame.show(seat.user.frame);
                name.setText(seat.user.name);
                // The muted icon shows when either isMuted or isSelfMuted is set.
                muted.setVisibility(seat.isMuted || seat.isSelfMuted ? View.VISIBLE : View.GONE);
            }
            bindSpeaking(seat, speaking);
        }

        void bindSpeaking(RoomModels.Seat seat, Set<Integer> speaking)
        {
            // The && stops at canBeHeard, so seat.user is only read when canBeHeard returns true.
            // INVISIBLE hides the ring but keeps its layout space, so the seat does not shift
            // while speakers change.
            boolean talking = seat.canBeHeard() && speaking.contains(seat.user.agoraUid);
            ring.setVisibility(talking ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
