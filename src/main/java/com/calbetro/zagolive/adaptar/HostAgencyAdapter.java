/*
 * Shows a list of agency cards and sends a click on a card, or on its dialogArea, to one listener.
 * submit replaces the whole list and redraws it. Each bind fills in the id, name, avatar, an
 * optional badge and a two-line stats text.
 */
package com.calbetro.zagolive.adaptar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.decoration.BadgeView;
import com.calbetro.zagolive.network.model.HostModels;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class HostAgencyAdapter extends RecyclerView.Adapter<HostAgencyAdapter.Holder> {

    public interface Listener {
        void onAgencyClick(HostModels.PersonCard agency);
    }

    /**
     * The adapter's own list of rows; submit refills it, so later changes to the caller's list
     * never reach the adapter.
     */
    private final List<HostModels.PersonCard> agencies = new ArrayList<>();
    private final Listener listener;

    public HostAgencyAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null list clears the rows; notifyDataSetChanged rebinds every row, without per-item
     * animations.
     */
    public void submit(List<HostModels.PersonCard> list) {
        agencies.clear();
        if (list != null) agencies.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_host_agency_card, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        HostModels.PersonCard agency = agencies.get(position);

        holder.agencyId.setText(agency.displayId());
        holder.agencyName.setText(agency.name);

        if (agency.avatar != null && !agency.avatar.isEmpty()) {
            Glide.with(holder.avatar)
                    .load(agency.avatar)
                    .placeholder(R.drawable.sample_profile_img)
                    .into(holder.avatar);
        } else {
            // The clear cancels any Glide load still pending for this recycled view, so it cannot
            // overwrite the placeholder set next.
            Glide.with(holder.avatar).clear(holder.avatar);
            holder.avatar.setImageResource(R.drawable.sample_profile_img);
        }
        if (agency.badge != null) {
            holder.badgeBox.setVisibility(View.VISIBLE);
            holder.badge.show(agency.badge);
        } else {
            // Hidden and reset so that a recycled holder never shows the previous agency's badge.
            holder.badgeBox.setVisibility(View.GONE);
            holder.badge.reset();
        }
        // earned arrives as text. A null value or one that is not a whole number, e.g. "1.5k",
        // counts as 0, while " 2500 " parses as 2500 after the trim; Numbers.compact then formats
        // the result.
        long earned = 0;
        try { if (agency.earned != null) earned = Long.parseLong(agency.earned.trim()); }
        catch (NumberFormatException ignored) {}
        // hosts is inserted as it is, without formatting.
        holder.stats.setText("Host: " + agency.hosts + "\nEarned: " + Numbers.compact(earned));

        // Called without a null check, so the adapter needs a non-null Listener; both views report
        // the same agency.
        holder.itemView.setOnClickListener(v -> listener.onAgencyClick(agency));
        holder.dialogArea.setOnClickListener(v -> listener.onAgencyClick(agency));
    }

    @Override
    public int getItemCount() { return agencies.size(); }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView agencyId, agencyName, stats;
        final CircleImageView avatar;
        final View badgeBox, dialogArea;
        final BadgeView badge;

        Holder(View v) {
            super(v);
            agencyId = v.findViewById(R.id.agencyUserIdTVId);
            agencyName = v.findViewById(R.id.agencyNameTVId);
            stats = v.findViewById(R.id.agencyStatsTVId);
            avatar = v.findViewById(R.id.agencyAvatarId);
            badgeBox = v.findViewById(R.id.agencyBadgeBoxId);
            badge = v.findViewById(R.id.agencyBadgeId);
            dialogArea = v.findViewById(R.id.dialogArea);
        }
    }
}
