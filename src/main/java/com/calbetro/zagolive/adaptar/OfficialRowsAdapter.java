/*
 * Shows a fixed set of three official-channel rows, with each row's label, icon and badge style
 * taken from the static ROWS table and its latest message and unread count taken from channel data
 * keyed by channel name. submit replaces that data and refreshes every row, and clearUnread zeroes
 * one channel's count and refreshes only that channel's row. onBindViewHolder joins a row's Look
 * with its channel entry and falls back to a placeholder text when the entry is missing. Tapping a
 * row passes that row's channel name to the OnOpen callback.
 */
package com.calbetro.zagolive.adaptar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.OfficialModels;
import com.calbetro.zagolive.utils.TimeAgo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OfficialRowsAdapter extends RecyclerView.Adapter<OfficialRowsAdapter.Holder> {

    /**
     * This array fixes row order and count: position i always shows ROWS[i], and getItemCount
     * returns its length, so a channel in submitted data that matches no entry here is stored but
     * never shown.
     */
    private static final Look[] ROWS = {
            new Look("SYSTEM", R.string.system_message, R.drawable.system_message_icon,
                    R.drawable.system_message_official_button, R.color.official_text_color_1),
            new Look("ANNOUNCEMENT", R.string.official_announcement,
                    R.drawable.chat_official_announcement_icon, R.drawable.official_announcement_official_button,
                    R.color.official_text_color_2),
            new Look("INCOME", R.string.income_reminder, R.drawable.income_reminder_icon,
                    R.drawable.income_reminder_official_button, R.color.official_text_color_3)
    };

    /**
     * Keyed by channel name, so when two submitted entries share a name, the later one replaces
     * the earlier one.
     */
    private final Map<String, OfficialModels.Channel> data = new HashMap<>();
    private final OnOpen onOpen;

    public interface OnOpen {
        void open(String channel);
    }

    public OfficialRowsAdapter(OnOpen onOpen) {
        this.onOpen = onOpen;
    }

    public void submit(List<OfficialModels.Channel> channels) {
        data.clear();
        // Null entries and entries with a null channel name are skipped, because they could not be
        // looked up by a row anyway.
        for (OfficialModels.Channel c : channels) if (c != null && c.channel != null) data.put(c.channel, c);
        // The item count never changes, so a change notice over all rows is enough and no insert
        // or remove notices are needed.
        notifyItemRangeChanged(0, ROWS.length);
    }

    public void clearUnread(String channel) {
        OfficialModels.Channel c = data.get(channel);
        if (c == null) return;
        // This changes the same Channel object that came in through submit, so anyone else holding
        // that object sees the zero too.
        c.unread = 0;
        // The row is found by scanning ROWS; a channel with stored data but no matching row
        // changes the count without refreshing anything.
        for (int i = 0; i < ROWS.length; i++) if (ROWS[i].channel.equals(channel)) notifyItemChanged(i);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_system_message, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        Look look = ROWS[position];
        h.icon.setImageResource(look.icon);
        h.name.setText(look.name);
        h.badge.setBackgroundResource(look.badgeBg);
        h.badgeText.setTextColor(ContextCompat.getColor(h.itemView.getContext(), look.badgeText));

        OfficialModels.Channel c = data.get(look.channel);
        OfficialModels.Message last = c != null ? c.last : null;
        if (last == null) {
            h.preview.setText(R.string.no_messages_yet);
            h.date.setText("");
        } else {
            // A null or empty title falls back to the body text, so a message with only a body
            // still gets a preview.
            String text = last.title != null && !last.title.isEmpty() ? last.title : last.body;
            h.preview.setText(text);
            h.date.setText(shortDate(last.createdAt));
        }
        int unread = c != null ? c.unread : 0;
        h.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        // The text is set even when the badge is hidden; a count of 150 shows "99+", and 7 shows
        // "7".
        h.unread.setText(unread > 99 ? "99+" : String.valueOf(unread));

        // The listener is set again on every bind, so a recycled holder always reports the channel
        // of the row it currently shows.
        h.itemView.setOnClickListener(v -> onOpen.open(look.channel));
    }

    @Override
    public int getItemCount() {
        return ROWS.length;
    }

    /**
     * An unparseable or null timestamp gives an empty string; otherwise this gives a two-digit
     * month and day, and Locale.US keeps the digits the same on every device locale.
     */
    private static String shortDate(String iso) {
        Date d = TimeAgo.parse(iso);
        return d == null ? "" : new SimpleDateFormat("MM/dd", Locale.US).format(d);
    }

    /**
     * Static description of one row: the channel key it reads data for, plus resource ids for its
     * label string, icon, badge background and badge text color.
     */
    private static final class Look {
        final String channel;
        final int name;
        final int icon;
        final int badgeBg;
        final int badgeText;

        Look(String channel, int name, int icon, int badgeBg, int badgeText) {
            this.channel = channel;
            this.name = name;
            this.icon = icon;
            this.badgeBg = badgeBg;
            this.badgeText = badgeText;
        }
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final View badge;
        final TextView badgeText;
        final TextView preview;
        final TextView date;
        final TextView unread;

        Holder(@NonNull View v) {
            super(v);
            icon = v.findViewById(R.id.officialIconId);
            name = v.findViewById(R.id.officialNameId);
            badge = v.findViewById(R.id.officialBadgeId);
            badgeText = v.findViewById(R.id.officialBadgeTextId);
            preview = v.findViewById(R.id.officialPreviewId);
            date = v.findViewById(R.id.officialDateId);
            unread = v.findViewById(R.id.officialUnreadId);
        }
    }
}
