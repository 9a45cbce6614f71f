/*
 * Shows a list of conversations, one row each, with the peer's name, verified mark, last message,
 * time, unread count, online dot and avatar. Callers replace the whole list through submit, which
 * copies the given entries into the adapter's own list and redraws every row. onBindViewHolder
 * reads from that list and wires each row's tap to the OnChatClick listener passed at
 * construction. A conversation whose peer is flagged as the current user is labelled with the
 * chat_me string instead of a name, and it gets no "you" prefix on its last message.
 */
package com.calbetro.zagolive.adaptar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.TimeAgo;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/** One row per DM conversation. */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.Holder> {

    /**
     * Callback for row taps; it receives the conversation object that the row was bound to.
     */
    public interface OnChatClick {
        void onChatClick(ApiModels.ChatConversation conversation);
    }

    /**
     * The adapter's own copy of the rows; only submit changes it, so later edits to the caller's
     * list do not show until the next submit.
     */
    private final List<ApiModels.ChatConversation> items = new ArrayList<>();
    private final OnChatClick listener;

    public ConversationAdapter(OnChatClick listener) {
        this.listener = listener;
    }

    /**
     * The list is cleared before adding, so a null argument leaves the adapter empty rather than
     * keeping the old rows; no diff is computed, so every row is redrawn.
     */
    public void submit(List<ApiModels.ChatConversation> next) {
        items.clear();
        if (next != null) items.addAll(next);
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        ApiModels.ChatConversation c = items.get(position);
        ApiModels.ChatPeer peer = c.peer;
        // A missing peer counts as not the current user, which is why the later lines still check
        // c.peer for null on their own.
        boolean isMe = peer != null && peer.isMe;

        h.name.setText(isMe
                ? h.itemView.getContext().getString(R.string.chat_me)
                : (c.peer != null ? c.peer.name : ""));
        h.verified.setVisibility(c.peer != null && c.peer.verified ? View.VISIBLE : View.GONE);

        String last = c.lastMessage != null ? c.lastMessage : "";
        // The prefix is added only when the last message came from the user and the peer is
        // someone else, so a conversation with oneself shows the bare text.
        h.lastMessage.setText(c.lastFromMe && !isMe
                ? h.itemView.getContext().getString(R.string.chat_you_prefix, last)
                : last);
        h.time.setText(TimeAgo.chatTime(c.lastMessageAt));

        if (c.unread > 0) {
            h.unread.setVisibility(View.VISIBLE);
            // Counts above 99 are capped in the text, so 5 shows "5" and 150 shows "99+".
            h.unread.setText(c.unread > 99 ? "99+" : String.valueOf(c.unread));
        } else {
            h.unread.setVisibility(View.GONE);
        }

        // The online dot is hidden for the user's own conversation.
        h.online.setVisibility(isMe ? View.GONE : View.VISIBLE);
        // The background is set even when the dot is hidden, so a recycled view always carries the
        // state of the peer now bound.
        h.online.setBackgroundResource(c.peer != null && c.peer.online
                ? R.drawable.online_dot_online
                : R.drawable.online_dot_offline);

        // Placeholder and error use the same image, so a missing peer, a null URL and a failed
        // load all show the same default avatar.
        Glide.with(h.avatar)
                .load(c.peer != null ? c.peer.avatarUrl : null)
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img)
                .into(h.avatar);

        // The lambda captures this row's conversation, and each rebind installs a new one for the
        // item now shown.
        h.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onChatClick(c);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final CircleImageView avatar;
        final View online;
        final TextView name;
        final View verified;
        final TextView lastMessage;
        final TextView time;
        final TextView unread;

        Holder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.convAvatarId);
            online = itemView.findViewById(R.id.convOnlineId);
            name = itemView.findViewById(R.id.convNameId);
            verified = itemView.findViewById(R.id.convVerifiedId);
            lastMessage = itemView.findViewById(R.id.convLastMessageId);
            time = itemView.findViewById(R.id.convTimeId);
            unread = itemView.findViewById(R.id.convUnreadId);
        }
    }
}
