/*
 * Lists music tracks with a title, an artist, and a play indicator that animates for tracks
 * flagged as playing. setPlaylist copies the given items into an internal list and redraws
 * everything. getPlaylist returns that same internal list rather than a copy. Taps and long
 * presses are matched to the row's adapter position when they happen and passed to the listener
 * together with the item.
 */
package com.calbetro.zagolive.adaptar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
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

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    private final Context context;
    /**
     * Owned by the adapter: setPlaylist copies elements in, so later changes to the caller's list
     * show only after another setPlaylist call, while changes made through getPlaylist affect this
     * list directly and need a notify.
     */
    private final List<MusicItem> playlist = new ArrayList<>();
    private OnPlaylistItemClickListener listener;

    public interface OnPlaylistItemClickListener {
        void onTrackClick(MusicItem music, int position);
        void onTrackLongClick(MusicItem music, int position);
    }

    public PlaylistAdapter(Context context, OnPlaylistItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPlaylist(List<MusicItem> items) {
        playlist.clear();
        // A null argument simply leaves the playlist empty.
        if (items != null) playlist.addAll(items);
        notifyDataSetChanged();
    }

    public List<MusicItem> getPlaylist() {
        return playlist;
    }

    @NonNull
    @Override
    public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_playlist_music, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistViewHolder holder, int position) {
        MusicItem item = playlist.get(position);

        holder.tvTitle.setText(item.getTitle() != null ? item.getTitle() : "Unknown Title");
        // A null or empty artist shows as "<unknown>", but the title fallback covers only null, so
        // an empty title shows blank.
        String artist = (item.getArtist() != null && !item.getArtist().isEmpty()) ? item.getArtist() : "<unknown>";
        holder.tvArtist.setText("Artist: " + artist);

        // Toggle UI based on playback status
        if (item.isPlaying()) {
            holder.tvTitle.setTextColor(Color.parseColor("#F76900"));
            // Circular background behind the playing animation
            holder.ivIndicator.setBackgroundResource(R.drawable.bg_circle_eeeeee);
            holder.ivIndicator.setImageResource(R.drawable.anim_music_playing_bars);
            // The animation starts only when the loaded drawable really is an AnimationDrawable;
            // any other drawable is shown still.
            if (holder.ivIndicator.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) holder.ivIndicator.getDrawable()).start();
            }
        } else {
            holder.tvTitle.setTextColor(Color.parseColor("#000000"));
            // Remove the circular background
            holder.ivIndicator.setBackground(null);
            holder.ivIndicator.setImageResource(R.drawable.ic_play_circle_orange);
        }

        // The position is read when the click happens, not captured at bind time, so it stays
        // correct after items move without a rebind.
        View.OnClickListener clickListener = v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onTrackClick(playlist.get(pos), pos);
            }
        };

        holder.itemView.setOnClickListener(clickListener);
        // Giving the indicator the same listener makes a tap on it do the same thing as a tap on
        // the row.
        holder.ivIndicator.setOnClickListener(clickListener);

        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onTrackLongClick(playlist.get(pos), pos);
                // Returning true marks the long press as handled; false is returned when there is
                // no position or no listener, so the press is treated as unhandled.
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvArtist;
        ImageView ivIndicator;

        public PlaylistViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvMusicTitle);
            tvArtist = itemView.findViewById(R.id.tvMusicArtist);
            ivIndicator = itemView.findViewById(R.id.ivPlayIndicator);
        }
    }
}
