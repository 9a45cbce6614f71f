/*
 * Shows a list of users, each row with a name, an id line, a verified badge, an avatar and an
 * optional remove button. submit replaces the whole list and redraws every row, while removeUser
 * drops one row with a removal animation. Both change the same items list that onBindViewHolder
 * and getItemCount read. Row taps and remove taps are passed to the Listener together with the
 * bound user.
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
import com.calbetro.zagolive.network.model.ApiModels;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple user row.
 * Layout: item_user_search.xml.
 */
public class UserSearchAdapter extends RecyclerView.Adapter<UserSearchAdapter.Holder> {

    public interface Listener {
        void onClick(ApiModels.User user);
        void onRemove(ApiModels.User user);
    }

    /**
     * Owned by the adapter: submit copies the given entries into this list, so later changes to
     * the caller's list do not change the rows until submit is called again.
     */
    private final List<ApiModels.User> items = new ArrayList<>();
    /**
     * Fixed at construction and applied to every row, so one adapter either always shows the
     * remove button or never does.
     */
    private final boolean removable;
    private final Listener listener;

    public UserSearchAdapter(boolean removable, Listener listener) {
        this.removable = removable;
        this.listener = listener;
    }

    /**
     * A null list empties the adapter, the same as an empty list.
     */
    public void submit(List<ApiModels.User> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public void removeUser(ApiModels.User user) {
        // Finds the first entry that equals() the given user; if none matches, for example after a
        // later submit or a second remove, nothing changes and no notification is sent.
        int i = items.indexOf(user);
        if (i < 0) return;
        items.remove(i);
        notifyItemRemoved(i);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar, verified, remove;
        final TextView name, idText;

        Holder(@NonNull View v) {
            super(v);
            avatar   = v.findViewById(R.id.avatarId);
            verified   = v.findViewById(R.id.verifiedBadgeId);
            remove = v.findViewById(R.id.removeId);
            name = v.findViewById(R.id.nameId);
            idText = v.findViewById(R.id.idTextId);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup p, int t) {
        return new Holder(LayoutInflater.from(p.getContext())
            .inflate(R.layout.item_user_search, p, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int pos) {
        ApiModels.User u = items.get(pos);
        // A null name falls back to the id, but an empty name is shown as empty.
        h.name.setText(u.name != null ? u.name : u.id);
        h.idText.setText(h.itemView.getContext().getString(R.string.id_prefix, u.id));
        // Boolean.TRUE.equals treats a null verified flag as not verified instead of throwing on
        // unboxing.
        h.verified.setVisibility(Boolean.TRUE.equals(u.verified)
                             ? View.VISIBLE : View.GONE);

        Glide.with(h.avatar).load(u.avatarUrl)
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img)
                .into(h.avatar);

        h.remove.setVisibility(removable ? View.VISIBLE : View.GONE);
        // Both listeners are set again on every bind because holders are reused, so each lambda
        // captures this row's user rather than an earlier one.
        h.remove.setOnClickListener(v -> listener.onRemove(u));
        h.itemView.setOnClickListener(v -> listener.onClick(u));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
