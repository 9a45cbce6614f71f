/*
 * Renders ranked rows for one leaderboard kind, chosen once by the constructor's mode. Every row
 * shows rank, name, grouped value, a stars figure derived from the value, the avatar and an
 * optional frame decoration. The mode decides which one of the tag box, the host meta box or the
 * member count is visible. The public static helpers format tags, durations and stars and need no
 * adapter instance.
 */
package com.calbetro.zagolive.adaptar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.decoration.DecorationView;
import com.calbetro.zagolive.network.model.LeaderboardModels;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.VH> {

    public static final int MODE_PLAIN = 0;   // users: shows the tag
    public static final int MODE_HOST = 1;    // hosts: shows duration and days
    public static final int MODE_AGENCY = 2;  // agencies: shows member count

    private final List<LeaderboardModels.Entry> items = new ArrayList<>();
    /**
     * Fixed for the adapter's lifetime. Only the three MODE_ constants make one box visible; any
     * other value hides all three while the switch still fills in the tag text.
     */
    private final int mode;

    public LeaderboardAdapter(int mode) {
        this.mode = mode;
    }

    /**
     * A null list clears the rows; every row is rebound.
     */
    public void submit(List<LeaderboardModels.Entry> rows) {
        items.clear();
        if (rows != null) items.addAll(rows);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_leaderboard_row, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        LeaderboardModels.Entry e = items.get(position);

        h.rank.setText(String.valueOf(e.rank));
        // A null name shows "User"; an empty name stays empty.
        h.name.setText(e.name != null ? e.name : "User");
        h.value.setText(Numbers.grouped(e.value));
        // The stars text comes from the same value string, through starsText.
        h.stars.setText(starsText(e.value));

        // avatar, with a placeholder when missing
        if (e.avatar != null && !e.avatar.isEmpty()) {
            Glide.with(h.avatar.getContext())
                    .load(e.avatar)
                    .placeholder(R.drawable.all_semple_image_2)
                    .into(h.avatar);
        } else {
            // Cancels any pending load on this recycled view so it cannot replace the placeholder.
            Glide.with(h.avatar.getContext()).clear(h.avatar);
            h.avatar.setImageResource(R.drawable.all_semple_image_2);
        }

        // frame decoration, hidden when the entry has none
        if (e.frame != null) {
            h.decoBox.setVisibility(View.VISIBLE);
            h.deco.show(e.frame);
        } else {
            h.decoBox.setVisibility(View.GONE);
            h.deco.reset();
        }

        // per-mode visibility of tag, host meta and member count
        h.tagBox.setVisibility(mode == MODE_PLAIN ? View.VISIBLE : View.GONE);
        h.hostMeta.setVisibility(mode == MODE_HOST ? View.VISIBLE : View.GONE);
        h.members.setVisibility(mode == MODE_AGENCY ? View.VISIBLE : View.GONE);

        switch (mode) {
            case MODE_HOST:
                h.duration.setText("\u23F0 " + formatDuration(e.durationSeconds));
                // The singular form is used only when days is exactly 1; 0 reads "0 days".
                h.days.setText("\uD83C\uDF3C " + e.days + (e.days == 1 ? " day" : " days"));
                break;
            case MODE_AGENCY:
                h.members.setText("\uD83D\uDC65 " + e.members);
                break;
            default: // users — tag with "General user" fallback
                h.tag.setText(displayTag(e.tag));
                break;
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    // ---------- formatting helpers ----------

    /** Full tag, always shown as "... user"; a missing tag gives "General user". */
    public static String displayTag(String tag) {
        // Examples: null or "  " gives "General user"; " vip " gives "vip user"; "Super User" is
        // returned as it is; "general USER" is normalized to "General user".
        if (tag == null || tag.trim().isEmpty()) return "General user";
        String t = tag.trim();
        if (t.equalsIgnoreCase("general user")) return "General user";
        // A contains check rather than an ending check, so "poweruser" is also returned unchanged.
        if (t.toLowerCase().contains("user")) return t;
        return t + " user";
    }

    /** Tag without the trailing "user"; "General user" is kept whole. */
    public static String displayTagShort(String tag) {
        // Works on displayTag's result: "vip" becomes "vip user" and then "vip" again, and "Super
        // User" becomes "Super". The regex needs whitespace before the final "user", so
        // "poweruser" stays whole.
        String full = displayTag(tag);
        if (full.equalsIgnoreCase("General user")) return full;
        return full.replaceAll("(?i)\\s+user$", "");
    }

    /** Seconds -> "H:MM:SS", with a "N day(s), " prefix when at least one day. */
    public static String formatDuration(long sec) {
        // Zero and negative inputs both give "0:00:00".
        if (sec <= 0) return "0:00:00";
        // Example: 90061 s is 1 day with 3661 s left, i.e. 1 h 1 min 1 s, giving "1 day, 1:01:01";
        // 3725 s gives "1:02:05". Hours are not padded, minutes and seconds are.
        long days = sec / 86400; sec %= 86400;
        long h = sec / 3600; sec %= 3600;
        long m = sec / 60; sec %= 60;
        String hms = h + ":" + two(m) + ":" + two(sec);
        if (days <= 0) return hms;
        return days + (days == 1 ? " day, " : " days, ") + hms;
    }

    public static String starsText(String diamonds) {
        // Numbers.parse turns the diamonds text into a number, starsFor converts that into stars,
        // and compact formats the result.
        return Numbers.compact(Numbers.starsFor(Numbers.parse(diamonds)));
    }

    /**
     * Pads 0 to 9 to two digits, e.g. 5 becomes "05".
     */
    private static String two(long n) { return n < 10 ? "0" + n : String.valueOf(n); }

    static class VH extends RecyclerView.ViewHolder {
        final TextView rank, name, tag, value, duration, days, members, stars;
        final CircleImageView avatar;
        final View tagBox, decoBox;
        final LinearLayout hostMeta;
        final DecorationView deco;

        VH(View v) {
            super(v);
            rank = v.findViewById(R.id.rankId);
            name = v.findViewById(R.id.nameId);
            tag = v.findViewById(R.id.tagId);
            tagBox = v.findViewById(R.id.tagBoxId);
            value = v.findViewById(R.id.valueId);
            avatar = v.findViewById(R.id.avatarId);
            hostMeta = v.findViewById(R.id.hostMetaBoxId);
            duration = v.findViewById(R.id.durationId);
            days = v.findViewById(R.id.daysId);
            members = v.findViewById(R.id.membersId);
            stars = v.findViewById(R.id.starsId);
            decoBox = v.findViewById(R.id.decoBoxId);
            deco = v.findViewById(R.id.decoId);
        }
    }
}
