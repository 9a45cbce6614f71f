/*
 * Backs a grid of room cards over a paged list. replace() loads the first page, append() adds
 * later pages, and updateCounts() refreshes the live numbers in place. Each card is bound from its
 * RoomListItem, and taps and long presses go to the single OnRoomClick passed in. updateCounts()
 * writes into the shown items themselves, so any later rebind of a card also shows the new values.
 */
package com.calbetro.zagolive.adaptar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.RoomModels;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of room cards: cover, name, live/voice tag, a PK tag while in battle, and the online count.
 * Layout: item_room_card.xml.
 */
public class RoomCardAdapter extends RecyclerView.Adapter<RoomCardAdapter.Holder> {

    public interface OnRoomClick {
        void onRoomClick(RoomModels.RoomListItem room);
        void onRoomLongClick(RoomModels.RoomListItem room);
    }

    /**
     * The rooms on screen. updateCounts() changes these objects directly instead of replacing
     * them.
     */
    private final List<RoomModels.RoomListItem> items = new ArrayList<>();
    private final OnRoomClick listener;

    public RoomCardAdapter(OnRoomClick listener) {
        this.listener = listener;
    }

    /** The first page: replaces the list; null empties it. */
    public void replace(List<RoomModels.RoomListItem> rooms) {
        items.clear();
        if (rooms != null) items.addAll(rooms);
        notifyDataSetChanged();
    }

    /** A further page, added at the end; null adds nothing. */
    public void append(List<RoomModels.RoomListItem> rooms) {
        // An empty page returns early, so no zero-size insert is announced.
        if (rooms == null || rooms.isEmpty()) return;
        int start = items.size();
        items.addAll(rooms);
        // Only the new range is announced, so existing cards keep their state and the scroll
        // position holds.
        notifyItemRangeInserted(start, rooms.size());
    }

    /**
     * A fresh listing's online counts and PK state go onto the cards of the same rooms; rooms that
     * are not shown are neither added nor removed.
     */
    public void updateCounts(List<RoomModels.RoomListItem> rooms) {
        if (rooms == null) return;
        // Each fresh room is checked by id against every shown card. For example, 20 shown and 20
        // fresh rooms mean 400 comparisons, and an id shown on two cards updates both.
        for (RoomModels.RoomListItem fresh : rooms) {
            for (int i = 0; i < items.size(); i++) {
                RoomModels.RoomListItem shown = items.get(i);
                // Cards without an id can never match and are skipped.
                if (shown.id == null || !shown.id.equals(fresh.id)) continue;
                // Only a real change triggers a redraw. For example, online going from 12 to 15
                // redraws the card, while 12 to 12 with the same PK state does nothing.
                if (shown.online != fresh.online || shown.inPk != fresh.inPk) {
                    shown.online = fresh.online;
                    shown.inPk = fresh.inPk;
                    notifyItemChanged(i);
                }
            }
        }
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_room_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        RoomModels.RoomListItem room = items.get(position);
        Glide.with(h.cover).load(room.coverUrl)
                .placeholder(R.drawable.ic_empty_party)
                .error(R.drawable.ic_empty_party)
                .centerCrop()
                .into(h.cover);
        h.name.setText(room.name != null ? room.name : "");
        // Any type other than exactly LIVE, including null, is labelled VOICE.
        h.type.setText("LIVE".equals(room.type) ? "LIVE" : "VOICE");
        h.pk.setVisibility(room.inPk ? View.VISIBLE : View.GONE);
        h.online.setText(String.valueOf(room.online));
        h.itemView.setOnClickListener(v -> listener.onRoomClick(room));
        // Returning true consumes the long press, so no ordinary click follows it.
        h.itemView.setOnLongClickListener(v -> {
            listener.onRoomLongClick(room);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the card's views, looked up once per inflated card.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView name, type, pk, online;

        Holder(@NonNull View v) {
            super(v);
            cover = v.findViewById(R.id.roomCardCoverId);
            name = v.findViewById(R.id.roomCardNameId);
            type = v.findViewById(R.id.roomCardTypeId);
            pk = v.findViewById(R.id.roomCardPkId);
            online = v.findViewById(R.id.roomCardOnlineId);
        }
    }
}
