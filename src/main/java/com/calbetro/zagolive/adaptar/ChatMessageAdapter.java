/*
 * Holds a chat conversation as one list of Message values and renders each as an incoming,
 * outgoing or day-divider row, chosen from the dayHeader and mine flags. submit replaces
 * everything with a full redraw. prepend, add and removeById send the matching range, insert or
 * remove notice, so only the affected rows change. Binding shows either the text bubble or the
 * media box, plus an optional gift animation and the avatar. Taps and long presses are forwarded
 * to an optional listener.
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
import com.calbetro.zagolive.utils.GiftArt;
import com.calbetro.zagolive.utils.TimeAgo;
import com.calbetro.zagolive.utils.VideoThumb;
import com.bumptech.glide.Glide;
import com.opensource.svgaplayer.SVGAImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat message list with three row shapes: incoming messages, outgoing messages and day dividers.
 * Messages may carry media (image or video) and an animated gift icon.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.Holder> {

    /** Callbacks for a long-pressed message and a tapped media box. */
    public interface OnMessage {
        void onHold(Message message);
        void onOpen(Message message);
    }

    private static final int TYPE_INCOMING = 0;
    private static final int TYPE_OUTGOING = 1;
    /** A centred day divider row. */
    private static final int TYPE_DAY = 2;

    /**
     * Immutable once built; the constructor that sets dayHeader is private, so divider rows come
     * only from day().
     */
    public static class Message {
        public final String id;
        public final String text;
        public final boolean mine;
        public final String avatarUrl;
        public final String giftIconUrl;
        /** Attached media; when set, the media box replaces the text bubble. */
        public final String mediaUrl;
        /** Whether the attached media is a video. */
        public final boolean video;
        /** Timestamp formatted by {@link com.calbetro.zagolive.utils.TimeAgo}. */
        public final String createdAt;
        public final boolean dayHeader;

        public boolean hasMedia() {
            return mediaUrl != null && !mediaUrl.isEmpty();
        }

        /**
         * Creates a message without an id, which removeById can never match.
         */
        public Message(String text, boolean mine, String avatarUrl, String createdAt) {
            this(null, text, mine, avatarUrl, createdAt, false, null, null, false);
        }

        public Message(String id, String text, boolean mine, String avatarUrl, String createdAt,
                       String giftIconUrl, String mediaUrl, boolean video) {
            this(id, text, mine, avatarUrl, createdAt, false, giftIconUrl, mediaUrl, video);
        }

        private Message(String id, String text, boolean mine, String avatarUrl, String createdAt,
                        boolean dayHeader, String giftIconUrl, String mediaUrl, boolean video) {
            this.id = id;
            this.text = text;
            this.mine = mine;
            this.avatarUrl = avatarUrl;
            this.createdAt = createdAt;
            this.dayHeader = dayHeader;
            this.giftIconUrl = giftIconUrl;
            this.mediaUrl = mediaUrl;
            this.video = video;
        }

        /**
         * The label travels in text; every other field stays null, and onBindViewHolder returns
         * before reading them.
         */
        public static Message day(String label) {
            return new Message(null, label, false, null, null, true, null, null, false);
        }
    }

    private final List<Message> messages = new ArrayList<>();
    private OnMessage listener;
    /**
     * May be null or replaced at any time; click lambdas read the field when clicked, so a new
     * listener applies to rows that are already bound.
     */
    public void setListener(OnMessage newListener) { this.listener = newListener; }

    /**
     * A null list empties the chat.
     */
    public void submit(List<Message> next) {
        messages.clear();
        if (next != null) messages.addAll(next);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first message whose id matches, and does nothing when none match. The id
     * must be non-null because equals is called on it.
     */
    public void removeById(String id) {
        for (int i = 0; i < messages.size(); i++) {
            if (id.equals(messages.get(i).id)) {
                messages.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * Inserts at the top, e.g. 3 older messages ahead of 10 existing ones become positions 0–2,
     * and the old rows shift to 3–12.
     */
    public void prepend(List<Message> older) {
        if (older == null || older.isEmpty()) return;
        messages.addAll(0, older);
        notifyItemRangeInserted(0, older.size());
    }

    /**
     * The new message takes the last position, size() - 1.
     */
    public void add(Message message) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    @Override
    public int getItemViewType(int position) {
        Message m = messages.get(position);
        // The day flag wins over mine; day() sets mine to false anyway.
        return m.dayHeader ? TYPE_DAY : (m.mine ? TYPE_OUTGOING : TYPE_INCOMING);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_DAY ? R.layout.item_chat_day
                : (viewType == TYPE_OUTGOING ? R.layout.item_chat_outgoing : R.layout.item_chat_incoming);
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Message m = messages.get(position);

        // Day rows set only their label and skip everything below, which uses the message views.
        if (m.dayHeader) {
            holder.day.setText(m.text);
            return;
        }

        holder.time.setText(TimeAgo.messageTime(m.createdAt));

        boolean hasMedia = m.hasMedia();
        // The null checks let layouts without a bubble or media box still bind. Visibility is set
        // both ways on every bind because holders are recycled across text and media messages.
        if (holder.bubble != null) {
            holder.bubble.setVisibility(hasMedia ? View.GONE : View.VISIBLE);
        }
        if (holder.mediaBox != null && holder.media != null) {
            holder.mediaBox.setVisibility(hasMedia ? View.VISIBLE : View.GONE);
            if (hasMedia) {
                // Video thumbnails go through VideoThumb only when the layout has a length label;
                // otherwise the video URL is loaded by Glide as an image while the play icon still
                // shows.
                if (m.video && holder.mediaLength != null) VideoThumb.into(holder.media, holder.mediaLength, m.mediaUrl);
                else {
                    if (holder.mediaLength != null) holder.mediaLength.setVisibility(View.GONE);
                    Glide.with(holder.media).load(m.mediaUrl).placeholder(R.drawable.chat_media_bg).into(holder.media);
                }
                if (holder.play != null) holder.play.setVisibility(m.video ? View.VISIBLE : View.GONE);
                // The media box gets its own click and long-press handlers; its long press reports
                // the same onHold as the whole row.
                holder.mediaBox.setOnClickListener(v -> { if (listener != null) listener.onOpen(m); });
                holder.mediaBox.setOnLongClickListener(v -> {
                    if (listener != null) listener.onHold(m);
                    return true;
                });
            }
        }

        // Text is set only for text messages; on media rows the bubble is hidden and keeps
        // whatever text it last had.
        if (!hasMedia) holder.text.setText(m.text);

        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onHold(m);
            return true;
        });

        // stopAnimation(true) stops any gift animation left from a previous message and, with
        // true, also clears its last frame before the view is hidden.
        boolean hasGift = m.giftIconUrl != null && !m.giftIconUrl.isEmpty();
        if (holder.giftIcon != null) {
            if (hasGift) {
                holder.giftIcon.setVisibility(View.VISIBLE);
                GiftArt.into(holder.giftIcon, holder.giftIcon, m.giftIconUrl, 0);
            } else {
                holder.giftIcon.stopAnimation(true);
                holder.giftIcon.setVisibility(View.GONE);
            }
        }

        // Loaded for every non-day row, outgoing included; a null or failing avatarUrl shows
        // sample_profile_img.
        Glide.with(holder.avatar)
                .load(m.avatarUrl)
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img)
                .into(holder.avatar);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * One holder class serves all three layouts; views missing from the inflated layout stay null,
     * which is why binding checks most of them.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView time;
        final CircleImageView avatar;
        final TextView day;
        final SVGAImageView giftIcon;
        /** The text bubble and the media box — exactly one shows at a time, chosen per message. */
        final View bubble;
        final View mediaBox;
        final ImageView media;
        final ImageView play;
        final TextView mediaLength;

        Holder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.msgTextId);
            time = itemView.findViewById(R.id.msgTimeId);
            avatar = itemView.findViewById(R.id.msgAvatarId);
            day = itemView.findViewById(R.id.msgDayId);
            giftIcon = itemView.findViewById(R.id.msgGiftIconId);
            bubble = itemView.findViewById(R.id.msgBubbleId);
            mediaBox = itemView.findViewById(R.id.msgMediaBoxId);
            media = itemView.findViewById(R.id.msgMediaId);
            play = itemView.findViewById(R.id.msgPlayId);
            mediaLength = itemView.findViewById(R.id.msgMediaLenId);
        }
    }
}
