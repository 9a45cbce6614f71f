/*
 * Adapter for a searchable people list that keeps two lists: all holds every loaded Person in load
 * order, and shown holds the ones matching the current query and is what adapter positions index.
 * set, add and filter rebuild shown from all and repaint every row; update and remove find rows by
 * id. Each bind fills name, id, last visit, presence, live pill, avatar, verified mark, badge and
 * one action pill chosen from friendState. Taps go to the Listener, except the live pill, which
 * opens the room directly through PeopleActions.open.
 */
package com.calbetro.zagolive.people;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.ApiModels.Person;
import com.calbetro.zagolive.utils.Dates;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * People list rows with a local search filter. The adapter keeps every loaded
 * row and shows those matching the query; taps are passed to the listener.
 */
public class PeopleRowAdapter extends RecyclerView.Adapter<PeopleRowAdapter.Holder> {

    /**
     * Implementers decide what each tap does; the adapter sends no requests itself.
     */
    public interface Listener {
        /** Row or avatar tapped. */
        void onRowClick(Person person);

        /** Primary pill: Follow, Unfollow, Accept or Friends. */
        void onActionClick(Person person);

        /** Request-only secondary Decline button. */
        void onDeclineClick(Person person);
    }

    private final Listener listener;
    /**
     * Every loaded row, including rows hidden by the query; paged rows are appended here.
     */
    private final List<Person> all = new ArrayList<>();
    /**
     * Rows currently displayed; adapter positions index into this list, not into all.
     */
    private final List<Person> shown = new ArrayList<>();
    /**
     * Already trimmed and lowercased; an empty string means no filter.
     */
    private String query = "";

    public PeopleRowAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces every row but keeps the current query, so a search stays applied across reloads.
     */
    public void set(List<Person> rows) {
        all.clear();
        if (rows != null) all.addAll(rows);
        refilter();
    }

    /**
     * Reruns the whole filter and repaints every row instead of inserting a range, since the new
     * rows may or may not match the query.
     */
    public void add(List<Person> rows) {
        if (rows == null || rows.isEmpty()) return;
        all.addAll(rows);
        refilter();
    }

    public void filter(String q) {
        // Normalised once here so has() only lowercases the candidate; Locale.ROOT avoids
        // locale-specific case rules.
        query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        refilter();
    }

    /**
     * Counts every loaded row, filtered or not, whereas isEmpty looks only at visible rows.
     */
    public int loadedCount() { return all.size(); }
    public boolean isEmpty() { return shown.isEmpty(); }

    /**
     * Does not store the given object: the row rebinds from the instance the list holds, so the
     * change shows only if that same instance was updated in place. Rows hidden by the filter are
     * not repainted.
     */
    public void update(Person person) {
        int i = indexOf(shown, person);
        if (i >= 0) notifyItemChanged(i);
    }

    public void remove(Person person) {
        // Removed from all first so the row does not return on the next refilter, even when it is
        // currently hidden.
        int allIndex = indexOf(all, person);
        if (allIndex >= 0) all.remove(allIndex);
        int i = indexOf(shown, person);
        if (i < 0) return;
        shown.remove(i);
        notifyItemRemoved(i);
    }

    /**
     * Matches by id only and returns the first hit; rows with a null id never match, and neither
     * does a person whose id is null.
     */
    private static int indexOf(List<Person> list, Person person) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id != null && list.get(i).id.equals(person.id)) return i;
        }
        return -1;
    }

    /**
     * Rebuilds shown from scratch in the order of all, then repaints everything.
     */
    private void refilter() {
        shown.clear();
        for (Person p : all) {
            // Case-insensitive substring match on name, id or shortId, e.g. the query "an" keeps a
            // person named "Dana".
            if (query.isEmpty() || has(p.name) || has(p.id) || has(p.shortId)) shown.add(p);
        }
        notifyDataSetChanged();
    }

    private boolean has(String value) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_people_row, parent, false));
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        holder.bind(shown.get(position));
    }

    @Override public int getItemCount() { return shown.size(); }

    class Holder extends RecyclerView.ViewHolder {
        private final CircleImageView avatar;
        private final View dot;
        private final TextView live;
        private final TextView name;
        private final ImageView verified;
        private final ImageView badge;
        private final TextView idText;
        private final TextView visited;
        private final TextView decline;
        private final TextView action;

        Holder(View v) {
            super(v);
            avatar = v.findViewById(R.id.rowAvatarId);
            dot = v.findViewById(R.id.rowDotId);
            live = v.findViewById(R.id.rowLiveId);
            name = v.findViewById(R.id.rowNameId);
            verified = v.findViewById(R.id.rowVerifiedId);
            badge = v.findViewById(R.id.rowBadgeId);
            idText = v.findViewById(R.id.rowIdId);
            visited = v.findViewById(R.id.rowVisitedId);
            decline = v.findViewById(R.id.rowDeclineId);
            action = v.findViewById(R.id.rowActionId);
        }

        /**
         * Every view is set in both its shown and hidden state on each bind, because holders are
         * recycled between people.
         */
        void bind(Person p) {
            name.setText(p.name != null && !p.name.isEmpty() ? p.name : p.id);
            idText.setText(itemView.getContext().getString(R.string.people_id_format,
                    p.shortId != null && !p.shortId.isEmpty() ? p.shortId : p.id));

            // The visit line is hidden when visitedAt is null or parseIso gives null.
            Date seen = p.visitedAt == null ? null : Dates.parseIso(p.visitedAt);
            visited.setVisibility(seen != null ? View.VISIBLE : View.GONE);
            if (seen != null) {
                // Resolution is minutes and "now" is read at bind time, e.g. a visit 150 seconds
                // ago shows as 2 minutes; the text only changes on a rebind.
                visited.setText(DateUtils.getRelativeTimeSpanString(
                        seen.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            }

            dot.setVisibility(p.isOnline ? View.VISIBLE : View.GONE);
            live.setVisibility(p.isLive() ? View.VISIBLE : View.GONE);
            if (p.isLive()) {
                boolean voice = "VOICE".equals(p.liveRoomKind);
                live.setText(voice ? R.string.audio : R.string.live_now);
                // The background is set on each live bind so a recycled pill does not keep the
                // other kind's look.
                live.setBackgroundResource(voice
                        ? R.drawable.bg_people_audio_pill
                        : R.drawable.live_pill_bg);
            }

            if (p.avatarUrl != null && !p.avatarUrl.isEmpty()) {
                Glide.with(avatar).load(p.avatarUrl)
                        .placeholder(R.drawable.sample_profile_img)
                        .error(R.drawable.sample_profile_img).into(avatar);
            } else {
                // Clearing cancels any pending load for a previous person on this recycled view
                // before the default image is set.
                Glide.with(avatar).clear(avatar);
                avatar.setImageResource(R.drawable.sample_profile_img);
            }

            // verified is a nullable Boolean; null counts as not verified.
            verified.setVisibility(Boolean.TRUE.equals(p.verified) ? View.VISIBLE : View.GONE);
            boolean hasBadge = p.badge != null && p.badge.imageUrl != null
                    && !p.badge.imageUrl.isEmpty();
            badge.setVisibility(hasBadge ? View.VISIBLE : View.GONE);
            // A badge needs a non-empty image URL; otherwise clearing stops an earlier row's badge
            // load from landing here.
            if (hasBadge) Glide.with(badge).load(p.badge.imageUrl).into(badge);
            else Glide.with(badge).clear(badge);

            applyAction(p);

            // Listeners are reassigned on every bind so they capture this row's Person, not the
            // one the holder showed before.
            itemView.setOnClickListener(v -> listener.onRowClick(p));
            avatar.setOnClickListener(v -> listener.onRowClick(p));
            // The live pill bypasses the Listener and navigates directly.
            live.setOnClickListener(v -> PeopleActions.open(v.getContext(), p));
            action.setOnClickListener(v -> listener.onActionClick(p));
            decline.setOnClickListener(v -> listener.onDeclineClick(p));
        }

        /**
         * Decline is hidden on each bind and shown only for a received request. The order is
         * received request, friend, following, then Follow; a sent request has no label of its own
         * here, so it shows Unfollow or Follow depending on isFollowing.
         */
        private void applyAction(Person p) {
            decline.setVisibility(View.GONE);
            if ("ME".equals(p.friendState)) {
                action.setVisibility(View.GONE);
                return;
            }
            action.setVisibility(View.VISIBLE);
            if (p.requestReceived()) {
                decline.setVisibility(View.VISIBLE);
                paint(R.string.friend_accept, true);
            } else if (p.isFriend()) {
                paint(R.string.friend_friends, false);
            } else if (p.isFollowing) {
                paint(R.string.people_unfollow, false);
            } else {
                paint(R.string.follow, true);
            }
        }

        /**
         * strong gives a pink pill with white text; otherwise a gray pill with dim text.
         */
        private void paint(int label, boolean strong) {
            action.setText(label);
            action.setBackgroundResource(strong ? R.drawable.bg_people_pill_pink : R.drawable.bg_people_pill_gray);
            action.setTextColor(ContextCompat.getColor(itemView.getContext(),
                    strong ? R.color.white : R.color.people_text_dim));
        }
    }
}
