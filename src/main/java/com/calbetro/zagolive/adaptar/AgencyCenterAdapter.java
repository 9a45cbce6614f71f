/*
 * Displays one of three lists in a single RecyclerView: pending agency join requests, decided
 * request history, or the agency's hosts. Each show method sets the shared mode field, replaces
 * that mode's list and redraws every row. getItemViewType, getItemCount and onBindViewHolder all
 * read the same mode, so at any moment every row uses one layout and one list. Accept, Reject and
 * Remove Host taps are forwarded to the Listener given at construction. The adapter never edits
 * its lists in response; only a later show call changes what is displayed.
 */
package com.calbetro.zagolive.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.HostModels;
import com.calbetro.zagolive.utils.Dates;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One adapter, three row layouts — which one is decided by which {@code show*} was last called:
 * <ul>
 *   <li>{@link #MODE_REQUESTS} → incoming join requests, with Accept / Reject buttons</li>
 *   <li>{@link #MODE_HISTORY}  → decided requests, accepted/rejected coloured</li>
 *   <li>{@link #MODE_HOSTS}    → diamonds / live types per host, with Remove Host</li>
 * </ul>
 */
public class AgencyCenterAdapter extends RecyclerView.Adapter<AgencyCenterAdapter.Holder> {

    /**
     * The mode values double as view types, so RecyclerView pools holders per layout and never
     * binds one mode's row into another mode's card.
     */
    public static final int MODE_REQUESTS = 0;
    public static final int MODE_HISTORY  = 1;
    public static final int MODE_HOSTS    = 2;

    public interface Listener {
        void onDecide(HostModels.AgencyRequest r, boolean accept);
        void onRemoveHost(HostModels.AgencyHostRow row);
    }

    private final Listener listener;
    /**
     * Starts in request mode; before any show call every list is empty, so the count is 0.
     */
    private int mode = MODE_REQUESTS;

    /**
     * The lists persist across mode switches: a show call clears only its own list, so the other
     * two keep their last contents until their own show call.
     */
    private final List<HostModels.AgencyRequest> requests = new ArrayList<>();
    private final List<HostModels.HistoryEntry>  history  = new ArrayList<>();
    private final List<HostModels.AgencyHostRow> hosts    = new ArrayList<>();

    public AgencyCenterAdapter(Listener listener) { this.listener = listener; }

    /**
     * Copies the caller's list, so later changes to it do not appear until the next call; a null
     * list shows as empty. A full notifyDataSetChanged is needed because a mode change can alter
     * the layout of every row.
     */
    public void showRequests(List<HostModels.AgencyRequest> list) {
        mode = MODE_REQUESTS; requests.clear(); if (list != null) requests.addAll(list); notifyDataSetChanged();
    }
    public void showHistory(List<HostModels.HistoryEntry> list) {
        mode = MODE_HISTORY;  history.clear();  if (list != null) history.addAll(list);  notifyDataSetChanged();
    }
    public void showHosts(List<HostModels.AgencyHostRow> list) {
        mode = MODE_HOSTS;    hosts.clear();    if (list != null) hosts.addAll(list);    notifyDataSetChanged();
    }

    /**
     * Every position reports the current mode, so all rows share one view type.
     */
    @Override public int getItemViewType(int position) { return mode; }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than 0 or 1 inflates the host card.
        int layout;
        if (viewType == MODE_REQUESTS)      layout = R.layout.item_agency_request_card;
        else if (viewType == MODE_HISTORY)  layout = R.layout.item_agency_history_card;
        else                                layout = R.layout.item_agency_host_card;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        Context ctx = h.itemView.getContext();
        // Branches on mode rather than the holder's view type; the two agree because every mode
        // change is followed by notifyDataSetChanged.
        if (mode == MODE_REQUESTS)      bindRequest(ctx, h, requests.get(position));
        else if (mode == MODE_HISTORY)  bindHistory(ctx, h, history.get(position));
        else                            bindHost(ctx, h, hosts.get(position));
    }

    private void bindRequest(Context ctx, Holder h, HostModels.AgencyRequest r) {
        HostModels.PersonCard user = r.user;
        // A missing user leaves the name and id empty, and avatar() then loads a null URL.
        avatar(ctx, h.<ImageView>get(R.id.reqAvatarIVId), user);
        h.text(R.id.reqNameTVId, user != null ? user.name : "");
        h.text(R.id.reqUserIdTVId, "User ID: " + (user != null ? user.displayId() : ""));
        h.text(R.id.reqDateTVId, Dates.hostDate(r.createdAt));
        h.text(R.id.reqTypeTVId, typeLabel(ctx, r.liveType));
        // Click listeners are replaced on every bind, so a recycled card always reports the
        // request it currently shows through the captured r.
        h.itemView.findViewById(R.id.acceptBtnId).setOnClickListener(v -> listener.onDecide(r, true));
        h.itemView.findViewById(R.id.rejectBtnId).setOnClickListener(v -> listener.onDecide(r, false));
    }

    private void bindHistory(Context ctx, Holder h, HostModels.HistoryEntry e) {
        HostModels.PersonCard user = e.user;
        avatar(ctx, h.<ImageView>get(R.id.hisAvatarIVId), user);
        h.text(R.id.hisNameTVId, user != null ? user.name : "");
        h.text(R.id.hisUserIdTVId, "User ID: " + (user != null ? user.displayId() : ""));
        h.text(R.id.hisDateTVId, Dates.hostDate(e.decidedAt));
        h.text(R.id.hisTypeTVId, typeLabel(ctx, e.liveType));
        TextView status = h.itemView.findViewById(R.id.hisStatusTVId);
        // Upper-cases only the first letter, e.g. "accepted" becomes "Accepted"; a null or empty
        // status shows blank. Locale.US keeps the result the same whatever the device locale.
        status.setText(e.status == null || e.status.isEmpty() ? "" : e.status.substring(0, 1).toUpperCase(Locale.US) + e.status.substring(1));
        // Only exact lowercase matches are coloured, so "Accepted", null or any other status gets
        // btn_des_color.
        int color = "accepted".equals(e.status) ? R.color.green
                : "rejected".equals(e.status) ? R.color.red : R.color.btn_des_color;
        status.setTextColor(ContextCompat.getColor(ctx, color));
    }

    private void bindHost(Context ctx, Holder h, HostModels.AgencyHostRow row) {
        HostModels.PersonCard user = row.user;
        h.text(R.id.hostUserIdTVId, "User ID: " + (user != null ? user.displayId() : ""));
        h.text(R.id.hostNameTVId,   "Name: "    + (user != null ? user.name : ""));
        h.text(R.id.hostDiamondsTVId, comma(row.diamonds));
        h.text(R.id.hostSinceTVId, "Be host at " + Dates.hostDate(row.since));

        // A per-type diamond breakdown takes priority, e.g. two entries give "label: count  •
        // label: count". Otherwise the plain live types are joined with " + ", and with neither
        // the field is blank.
        StringBuilder types = new StringBuilder();
        if (row.typeDiamonds != null && !row.typeDiamonds.isEmpty()) {
            for (HostModels.TypeDiamonds t : row.typeDiamonds) {
                if (types.length() > 0) types.append("  •  ");
                types.append(typeLabel(ctx, t.liveType)).append(": ").append(comma(t.diamonds));
            }
        } else if (row.liveTypes != null) {
            for (String t : row.liveTypes) {
                if (types.length() > 0) types.append(" + ");
                types.append(typeLabel(ctx, t));
            }
        }
        h.text(R.id.hostTypesTVId, types.toString());
        h.itemView.findViewById(R.id.removeHostBtnId).setOnClickListener(v -> listener.onRemoveHost(row));
    }

    private void avatar(Context ctx, ImageView view, HostModels.PersonCard user) {
        // Returns early when the inflated layout has no such image view.
        if (view == null) return;
        String url = user != null ? user.avatar : null;
        Glide.with(ctx).load(url)
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img)
                .circleCrop()
                .into(view);
    }

    /**
     * Only the exact string "AUDIO" gets the audio label; any other value, including null or
     * lowercase "audio", is labelled video.
     */
    private String typeLabel(Context ctx, String type) {
        return "AUDIO".equals(type)
                ? ctx.getString(R.string.audio_live) : ctx.getString(R.string.video_live);
    }

    /**
     * Long.parseLong throws NumberFormatException on null, non-numeric or out-of-range text. That
     * is caught here, giving "0" for null and the raw text otherwise, e.g. "abc" stays "abc".
     */
    private String comma(String raw) {
        try { return Numbers.compact(Long.parseLong(raw)); } catch (Exception e) { return raw == null ? "0" : raw; }
    }

    @Override
    public int getItemCount() {
        // Counts only the list that belongs to the current mode.
        return mode == MODE_REQUESTS ? requests.size()
                : mode == MODE_HISTORY ? history.size() : hosts.size();
    }

    /**
     * Holds no cached views: get and text look up by id on each call, so one class serves all
     * three layouts. get returns null for an id the layout lacks, and text silently skips it.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) { super(itemView); }
        <T extends View> T get(int id) { return itemView.findViewById(id); }
        void text(int id, String value) {
            TextView tv = itemView.findViewById(id);
            if (tv != null) tv.setText(value);
        }
    }
}
