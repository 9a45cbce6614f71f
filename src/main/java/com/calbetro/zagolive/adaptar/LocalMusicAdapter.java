/*
 * Lists local music tracks with title, artist and an add/added icon. A row click or an add-button
 * click goes to a listener together with the track and its position. setLocalTracks replaces the
 * list and redraws every row. The icon is read from the item only on bind and the adapter never
 * changes it on click, so it changes only when the row is rebound.
 */
package com.calbetro.zagolive.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.model.MusicItem;

import java.util.ArrayList;
import java.util.List;

public class LocalMusicAdapter extends RecyclerView.Adapter<LocalMusicAdapter.LocalMusicViewHolder> {

    /**
     * Rows are inflated with this constructor context rather than the parent's, so this context's
     * theme applies to them.
     */
    private final Context context;
    private final List<MusicItem> localTracks = new ArrayList<>();
    private OnLocalMusicClickListener listener;

    public interface OnLocalMusicClickListener {
        void onTrackClick(MusicItem track, int position);
        void onAddClick(MusicItem track, int position);
    }

    public LocalMusicAdapter(Context context, OnLocalMusicClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Copies the items into the adapter's own list; null clears it.
     */
    public void setLocalTracks(List<MusicItem> items) {
        localTracks.clear();
        if (items != null) {
            localTracks.addAll(items);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LocalMusicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_local_music, parent, false);
        return new LocalMusicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LocalMusicViewHolder holder, int position) {
        MusicItem item = localTracks.get(position);

        // A null title gives "Unknown Title", while an empty title stays empty; a null or empty
        // artist gives "<unknown>" after the "Artist: " prefix.
        holder.tvTitle.setText(item.getTitle() != null ? item.getTitle() : "Unknown Title");
        String artist = (item.getArtist() != null && !item.getArtist().isEmpty()) ? item.getArtist() : "<unknown>";
        holder.tvArtist.setText("Artist: " + artist);

        if (item.isAddedToPlaylist()) {
            holder.btnAdd.setImageResource(R.drawable.ic_music_check_orange);
        } else {
            holder.btnAdd.setImageResource(R.drawable.ic_music_add_orange);
        }

        holder.itemView.setOnClickListener(v -> {
            // Read when the click happens, not captured at bind, so a row that moved after binding
            // still reports its current item. NO_POSITION, returned for example after
            // notifyDataSetChanged until the next layout, is ignored.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onTrackClick(localTracks.get(pos), pos);
            }
        });

        holder.btnAdd.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                // Same lookup for the add button; the listener gets the list's own item, so
                // changes it makes to that item show on the next bind.
                listener.onAddClick(localTracks.get(pos), pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return localTracks.size();
    }

    static class LocalMusicViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvArtist;
        ImageView btnAdd;

        public LocalMusicViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvLocalTitle);
            tvArtist = itemView.findViewById(R.id.tvLocalArtist);
            btnAdd = itemView.findViewById(R.id.btnAddAction);
        }
    }
}
