/*
 * Lists past withdrawal requests, one row each. A row shows the money amount with a diamond count,
 * the live type and account, the date, an optional note and a coloured status. submit replaces the
 * whole list and redraws every row, and onBindViewHolder turns each HistoryItem's string fields
 * into display text.
 */
package com.calbetro.zagolive.adaptar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.WithdrawModels;
import com.calbetro.zagolive.utils.Dates;
import com.calbetro.zagolive.utils.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WithdrawHistoryAdapter extends RecyclerView.Adapter<WithdrawHistoryAdapter.Holder> {

    private final List<WithdrawModels.HistoryItem> items = new ArrayList<>();

    /**
     * A null list empties the adapter.
     */
    public void submit(List<WithdrawModels.HistoryItem> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView amount, account, date, note, status;

        Holder(@NonNull View itemView) {
            super(itemView);
            amount  = itemView.findViewById(R.id.whAmountTVId);
            account = itemView.findViewById(R.id.whAccountTVId);
            date    = itemView.findViewById(R.id.whDateTVId);
            note    = itemView.findViewById(R.id.whNoteTVId);
            status    = itemView.findViewById(R.id.whStatusTVId);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup p, int t) {
        return new Holder(LayoutInflater.from(p.getContext())
                .inflate(R.layout.item_withdraw_history, p, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int pos) {
        WithdrawModels.HistoryItem it = items.get(pos);

        // A null or non-numeric diamonds string makes parseLong throw NumberFormatException. The
        // row then shows the compact form of 0 instead of failing the bind.
        long diamonds = 0;
        try { diamonds = Long.parseLong(it.diamonds); } catch (NumberFormatException ignored) {}
        // currency + amount, then the compact diamond count
        h.amount.setText(String.format(Locale.US, "%s%s  (%s 💎)",
                it.currency, it.amount, Numbers.compact(diamonds)));

        // live type + account number
        String src = "VIDEO".equals(it.liveType) ? "Video" : "Audio";
        // Any liveType other than exactly "VIDEO", including null or lower-case values, is
        // labelled Audio.
        h.account.setText(src + " · " + it.accountNumber);
        h.date.setText(Dates.hostDate(it.createdAt));

        // Note — hidden when absent.
        if (it.note == null || it.note.isEmpty()) {
            h.note.setVisibility(View.GONE);
        } else {
            h.note.setVisibility(View.VISIBLE);
            h.note.setText(it.note);
        }

        // Status — capitalised, coloured per status.
        String status = it.status == null ? "" : it.status;
        // Only the first letter is upper-cased, for example accepted becomes Accepted, and an
        // empty or null status shows blank. Locale.US keeps this the same on every device locale.
        h.status.setText(status.isEmpty() ? "" : status.substring(0, 1).toUpperCase(Locale.US) + status.substring(1));

        int color;
        // The status is never null here, which a switch on a String needs. Matching is
        // case-sensitive, so only these exact lower-case values get their own colour and
        // everything else gets colorBrand.
        switch (status) {
            case "accepted": color = R.color.green; break;
            case "rejected": color = R.color.red;   break;
            case "hold":     color = R.color.blue;   break;
            default:         color = R.color.colorBrand; break;
        }
        // ContextCompat turns the colour resource id into the colour value for the current theme.
        h.status.setTextColor(ContextCompat.getColor(h.itemView.getContext(), color));
    }

    @Override public int getItemCount() { return items.size(); }
}
