package com.calbetro.zagolive.people;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.ApiModels.Person;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for people rows. Each row shows avatar + online presence dot +
 * LIVE pill + name + ID + friend-state controls.
 *
 * The visible control adapts to {@link Person#friendState}; taps are
 * delegated to the listener.
 */
public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.Holder> {

    public interface Listener {
        /** Tapped one of the friend controls. */
        void onFriendClick(Person p);
        /** Tapped Decline on an incoming request. */
        void onDeclineClick(Person p);
        /** Tapped the chat icon. */
        void onChatClick(Person p);
        /** Tapped the row body. */
        void onPersonClick(Person p);
    }

    private final Listener listener;
    /** Whether to render the diamonds count on each row. */
    private final boolean showDiamonds;
    /**
     * Rows are kept in load order, and adapter positions index directly into this list.
     */
    private final List<Person> people = new ArrayList<>();

    public PersonAdapter(@NonNull Listener listener, boolean showDiamonds) {
        this.listener = listener;
        this.showDiamonds = showDiamonds;
    }

    /** Replace all rows with a fresh first page. */
    public void set(List<Person> rows) {
        // A null list clears all rows.
        people.clear();
        if (rows != null) people.addAll(rows);
        notifyDataSetChanged();
    }

    /** Append the next page (paging) without clearing the visible rows. */
    public void add(List<Person> rows) {
        if (rows == null || rows.isEmpty()) return;
        // The old size is captured before appending. For example, 20 rows plus a page of 10
        // inserts positions 20 to 29.
        int from = people.size();
        people.addAll(rows);
        notifyItemRangeInserted(from, rows.size());
    }

    /** Total number of loaded rows. */
    public int size() { return people.size(); }

    public boolean isEmpty() { return people.isEmpty(); }

    /** Replace the row with the same id and repaint it. */
    public void update(Person p) {
        for (int i = 0; i < people.size(); i++) {
            // Rows are matched by id. The first match is replaced with the new object. Null ids
            // never match, and an unknown id does nothing.
            if (people.get(i).id != null && people.get(i).id.equals(p.id)) {
                people.set(i, p);
                notifyItemChanged(i);
                return;
            }
        }
    }

    /** Drop a row from the list. */
    public void remove(Person p) {
        for (int i = 0; i < people.size(); i++) {
            // Same matching as update. Only the first row with this id is removed.
            if (people.get(i).id != null && people.get(i).id.equals(p.id)) {
                people.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @NonNull
    @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_person, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull Holder h, int pos) {
        h.bind(people.get(pos));
    }

    @Override public int getItemCount() { return people.size(); }

    class Holder extends RecyclerView.ViewHolder {
        private final CircleImageView avatar;
        private final View dot;
        private final TextView live;
        private final TextView name;
        private final TextView idText;
        private final android.widget.ImageView diamondIcon;
        private final TextView diamonds;
        private final TextView friendBtn;
        private final TextView declineBtn;
        private final android.widget.ImageView chatBtn;
        private final android.widget.ImageView addFriendBtn;
        private final TextView reqSentTag;
        private final TextView friendTag;

        Holder(@NonNull View v) {
            super(v);
            avatar    = v.findViewById(R.id.personAvatarId);
            dot       = v.findViewById(R.id.personDotId);
            live      = v.findViewById(R.id.personLiveId);
            name      = v.findViewById(R.id.personNameId);
            idText    = v.findViewById(R.id.personIdId);
            diamondIcon = v.findViewById(R.id.personDiamondIconId);
            diamonds  = v.findViewById(R.id.personDiamondsId);
            friendBtn = v.findViewById(R.id.personFriendBtnId);
            declineBtn = v.findViewById(R.id.personDeclineBtnId);
            chatBtn   = v.findViewById(R.id.personChatBtnId);
            addFriendBtn = v.findViewById(R.id.addFriendBtnId);
            reqSentTag   = v.findViewById(R.id.FriendReqSentId);
            friendTag    = v.findViewById(R.id.FriendTagBtnId);
        }

        void bind(Person p) {
            name.setText(p.name != null && !p.name.isEmpty() ? p.name : p.id);
            // The row shows shortId when it is present, otherwise the full id.
            idText.setText("ID: " + (p.shortId != null && !p.shortId.isEmpty() ? p.shortId : p.id));

            // Diamonds — only when enabled for this list and the value is known.
            boolean hasDiamonds = showDiamonds && p.diamonds != null;
            // showDiamonds is fixed at construction, so a list either always or never shows
            // diamonds.
            diamondIcon.setVisibility(hasDiamonds ? View.VISIBLE : View.GONE);
            diamonds.setVisibility(hasDiamonds ? View.VISIBLE : View.GONE);
            if (hasDiamonds) diamonds.setText(Numbers.compact(p.diamonds));

            // Presence dot — online or offline drawable as its background.
            dot.setBackgroundResource(p.isOnline ? R.drawable.presence_dot_online
                                                 : R.drawable.presence_dot_offline);

            // Label text is set only when live. When not live the view is gone, so old text never
            // shows.
            live.setVisibility(p.isLive() ? View.VISIBLE : View.GONE);
            if (p.isLive()) {
                // Voice rooms get the audio label, other rooms the live label.
                live.setText("VOICE".equals(p.liveRoomKind)
                        ? R.string.audio
                        : R.string.live_now);
            }

            if (p.avatarUrl != null && !p.avatarUrl.isEmpty()) {
                Glide.with(avatar).load(p.avatarUrl)
                        .placeholder(R.drawable.sample_profile_img)
                        .error(R.drawable.sample_profile_img)
                        .into(avatar);
            } else {
                // The default image is set explicitly, so a recycled row does not keep the
                // previous avatar.
                Glide.with(avatar).clear(avatar);
                avatar.setImageResource(R.drawable.sample_profile_img);
            }

            applyFriendButton(p);
            itemView.setOnClickListener(v -> listener.onPersonClick(p));
            // Every friend control reports the same onFriendClick. The listener decides the action
            // from friendState.
            friendBtn.setOnClickListener(v -> listener.onFriendClick(p));
            declineBtn.setOnClickListener(v -> listener.onDeclineClick(p));
            chatBtn.setOnClickListener(v -> listener.onChatClick(p));
            // The state views also trigger the friend action when tapped.
            addFriendBtn.setOnClickListener(v -> listener.onFriendClick(p));
            reqSentTag.setOnClickListener(v -> listener.onFriendClick(p));
            friendTag.setOnClickListener(v -> listener.onFriendClick(p));
        }

        /**
         * Picks which right-hand control the row shows based on relationship state:
         *   • state "ME"          → hide everything (it's you)
         *   • friends             → show the friend tag
         *   • request sent        → show the request-sent tag
         *   • request received    → show the main button as Accept
         *                           plus a separate Decline button
         *   • otherwise           → show the add-friend icon
         */
        private void applyFriendButton(Person p) {
            // Reset everything first so a recycled row doesn't keep a stale
            // visible view from a previous bind.
            friendBtn.setVisibility(View.GONE);
            declineBtn.setVisibility(View.GONE);
            addFriendBtn.setVisibility(View.GONE);
            reqSentTag.setVisibility(View.GONE);
            friendTag.setVisibility(View.GONE);

            // The user's own row returns after the reset, so it shows no friend control and no
            // chat icon.
            if ("ME".equals(p.friendState)) {
                chatBtn.setVisibility(View.GONE);
                return;
            }
            // Chat icon shows on every other person's row.
            chatBtn.setVisibility(View.VISIBLE);

            // The first matching state wins: friends, then request sent, then request received.
            if (p.isFriend()) {
                friendTag.setVisibility(View.VISIBLE);
            } else if (p.requestSent()) {
                reqSentTag.setVisibility(View.VISIBLE);
            } else if (p.requestReceived()) {
                declineBtn.setVisibility(View.VISIBLE);
                friendBtn.setVisibility(View.VISIBLE);
                // friendBtn is only shown for an incoming request, so it is always painted as
                // Accept.
                paint(R.string.friend_accept, true);
            } else {
                addFriendBtn.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Accent means orange with white text. Otherwise the button is gray with black text.
         */
        private void paint(int labelRes, boolean accent) {
            friendBtn.setText(labelRes);
            friendBtn.setBackgroundResource(accent
                    ? R.drawable.bg_orange_button
                    : R.drawable.bg_btn_cancel_gray);
            int color = accent
                    ? ContextCompat.getColor(itemView.getContext(), R.color.white)
                    : ContextCompat.getColor(itemView.getContext(), R.color.black);
            friendBtn.setTextColor(color);
        }
    }
}
