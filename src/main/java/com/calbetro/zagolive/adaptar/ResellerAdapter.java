/*
 * Shows resellers in a RecyclerView and sends every row tap to the one OnResellerAction given at
 * construction. submit() replaces the whole list and redraws it. onBindViewHolder fills each row
 * from its Reseller and ties that row's taps to it, and isEmpty() lets the screen decide whether
 * to show an empty state.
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
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.Numbers;

import java.util.ArrayList;
import java.util.List;

/**
 * Diamond resellers, one row each: avatar, name, shown id, country and diamonds, with WhatsApp,
 * chat and copy-id actions. Layout: item_reseller.xml.
 */
public class ResellerAdapter extends RecyclerView.Adapter<ResellerAdapter.Holder> {

    /** Row actions; the avatar and name open the profile. */
    public interface OnResellerAction {
        void onWhatsApp(ApiModels.Reseller reseller);
        void onChat(ApiModels.Reseller reseller);
        void onCopyId(ApiModels.Reseller reseller);
        void onProfile(ApiModels.Reseller reseller);
    }

    /**
     * The adapter's own list of rows. submit() copies entries into it, so later changes to the
     * caller's list show only after another submit.
     */
    private final List<ApiModels.Reseller> items = new ArrayList<>();
    private final OnResellerAction action;

    public ResellerAdapter(OnResellerAction action) {
        this.action = action;
    }

    /** Replaces the list; null empties it. */
    public void submit(List<ApiModels.Reseller> list) {
        items.clear();
        if (list != null) items.addAll(list);
        // Redraws everything, because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reseller, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        ApiModels.Reseller r = items.get(position);
        // The sample avatar shows while the image loads and stays if the load fails.
        Glide.with(h.avatar).load(r.avatarUrl)
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img)
                .into(h.avatar);
        h.name.setText(r.name != null ? r.name : "");
        h.id.setText("ID: " + r.shownId());
        h.country.setText(r.country != null ? r.country : "");
        // A null or empty country hides its label, so it takes no space in the row.
        h.country.setVisibility(r.country != null && !r.country.isEmpty() ? View.VISIBLE : View.GONE);
        h.diamonds.setText(Numbers.compact(r.diamonds));

        // Listeners are set on every bind because holders are reused. Each lambda captures this
        // row's reseller, so a recycled row reports its new item, not the old one.
        h.avatar.setOnClickListener(v -> action.onProfile(r));
        h.name.setOnClickListener(v -> action.onProfile(r));
        h.copy.setOnClickListener(v -> action.onCopyId(r));
        h.whatsApp.setOnClickListener(v -> action.onWhatsApp(r));
        h.chat.setOnClickListener(v -> action.onChat(r));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the row's views, looked up once when the row is inflated instead of on every bind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name, id, country, diamonds, copy, whatsApp, chat;

        Holder(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.resellerAvatarId);
            name = v.findViewById(R.id.resellerNameId);
            id = v.findViewById(R.id.resellerShownId);
            country = v.findViewById(R.id.resellerCountryId);
            diamonds = v.findViewById(R.id.resellerDiamondsId);
            copy = v.findViewById(R.id.resellerCopyId);
            whatsApp = v.findViewById(R.id.resellerWhatsAppId);
            chat = v.findViewById(R.id.resellerChatId);
        }
    }
}
