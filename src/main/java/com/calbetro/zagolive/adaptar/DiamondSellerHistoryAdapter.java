/*
 * Lists diamond recharge records, showing the recipient or package, a compact diamond count, the
 * amount in the configured currency, a coloured status and a reformatted date. Tapping a row opens
 * an AlertDialog with the full record. The list reference comes from the caller and is swapped as
 * a whole by updateList. Each ViewHolder saves the row's padding and bottom margin from the
 * inflated layout, so onBindViewHolder can strip them from the last row and put them back when
 * that view is recycled into any other position.
 */
package com.calbetro.zagolive.adaptar;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.model.RechargeHistory;
import com.calbetro.zagolive.network.AppConfigManager;

import java.util.List;
import java.util.Locale;

public class DiamondSellerHistoryAdapter extends RecyclerView.Adapter<DiamondSellerHistoryAdapter.ViewHolder> {

    private Context context;
    private List<RechargeHistory> historyList;

    public DiamondSellerHistoryAdapter(Context context, List<RechargeHistory> historyList) {
        this.context = context;
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_recent_recharge, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RechargeHistory history = historyList.get(position);

        // Concatenating turns the value into text, so a numeric ID is never taken as a string
        // resource ID.
        // A deposit has no target user: its row shows the package and transaction ID instead.
        String trx = history.getTransactionId();
        // For example, target user 42 shows "42"; no target with package "Gold" and transaction
        // "T1" shows "Gold", then a new line with "Trx ID: T1"; a null or empty transaction ID
        // shows only the package name.
        holder.itemUserIdTv.setText(history.getTargetUserId() != null ? "" + history.getTargetUserId()
                : history.getPackageName() + (trx == null || trx.isEmpty() ? "" : "\nTrx ID: " + trx));

        holder.itemDiamondsTv.setText(com.calbetro.zagolive.utils.Numbers.compact(history.getDiamonds()));

        // The symbol comes from app configuration, not from the record, and is joined to the raw
        // amount with a single space.
        holder.itemAmountTv.setText(AppConfigManager.get(context).currencySymbol() + " " + history.getAmount());

        // Status with colors
        holder.itemStatusTv.setText(history.getStatus());

        // Lowercasing with Locale.ROOT makes the match ignore case regardless of the device
        // language; a null status becomes an empty string and falls through to the neutral colour.
        String status = history.getStatus() != null ? history.getStatus().toLowerCase(Locale.ROOT) : "";
        if (status.equals("accepted") || status.equals("success") || status.equals("completed")) {
            holder.itemStatusTv.setTextColor(ContextCompat.getColor(context, R.color.green_color));
        } else if (status.equals("pending")) {
            holder.itemStatusTv.setTextColor(Color.parseColor("#FFC107"));
        } else if (status.equals("rejected") || status.equals("failed")) {
            holder.itemStatusTv.setTextColor(ContextCompat.getColor(context, R.color.red));
        } else {
            holder.itemStatusTv.setTextColor(ContextCompat.getColor(context, R.color.btn_des_color));
        }

        // Format Date
        holder.itemDateTv.setText(formatDate(history.getCreatedAt()));

        // Click listener to show details
        holder.itemView.setOnClickListener(v -> showDetailsDialog(history));
        // The last row loses its side and bottom padding and its bottom margin; the else branch
        // restores the values saved in the holder, which a recycled view needs if it last showed
        // the final row.
        if (position == historyList.size() - 1) {
            holder.itemView.setPadding(0, holder.itemView.getPaddingTop(), 0, 0);
            if (holder.itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                lp.bottomMargin = 0;
                holder.itemView.setLayoutParams(lp);
            }
        } else {
            holder.itemView.setPadding(holder.padLeft, holder.itemView.getPaddingTop(), holder.padRight,
                    holder.padBottom);
            if (holder.itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                lp.bottomMargin = holder.marginBottom;
                holder.itemView.setLayoutParams(lp);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound and get is never called on it.
        return historyList != null ? historyList.size() : 0;
    }

    /**
     * Keeps the given list by reference, null included, and redraws all rows without a diff.
     */
    public void updateList(List<RechargeHistory> newList) {
        this.historyList = newList;
        notifyDataSetChanged();
    }

    /**
     * Builds a multi-line message with one "Label: value" line per field; method, transaction ID
     * and admin note appear only when non-empty, and the date is shown as received rather than
     * through formatDate.
     */
    private void showDetailsDialog(RechargeHistory history) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Deposit Details");

        StringBuilder sb = new StringBuilder();
        sb.append("Package: ").append(history.getPackageName() != null ? history.getPackageName() : "N/A")
                .append("\n");
        sb.append("Diamonds: ").append(com.calbetro.zagolive.utils.Numbers.compact(history.getDiamonds())).append("\n");
        sb.append("Amount: ").append(history.getAmount()).append("\n");
        sb.append("Status: ").append(history.getStatus()).append("\n");
        sb.append("Date: ").append(history.getCreatedAt()).append("\n");
        if (history.getPaymentMethod() != null && !history.getPaymentMethod().isEmpty()) {
            sb.append("Method: ").append(history.getPaymentMethod()).append("\n");
        }
        if (history.getTransactionId() != null && !history.getTransactionId().isEmpty()) {
            sb.append("Trx ID: ").append(history.getTransactionId()).append("\n");
        }
        if (history.getAdminNote() != null && !history.getAdminNote().isEmpty()) {
            sb.append("Admin Note: ").append(history.getAdminNote()).append("\n");
        }

        builder.setMessage(sb.toString());
        builder.setPositiveButton("Close", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Tries each pattern in order and returns the first successful parse, rendered as day, short
     * month and year, then a 12-hour time on a second line, in the device's default time zone
     * since none is set on the output. Null or empty input gives an empty string, and text that
     * matches no pattern is returned unchanged.
     */
    private static String formatDate(String isoDate) {
        if (isoDate == null || isoDate.isEmpty())
            return "";
        // Try common formats
        String[] formats = {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd HH:mm:ss"
        };
        for (String f : formats) {
            try {
                java.text.SimpleDateFormat input = new java.text.SimpleDateFormat(f, Locale.US);
                // The 'Z' in the patterns is quoted literal text, so the input carries no zone to
                // the parser; this line is what makes it read the time as UTC.
                input.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                java.util.Date date = input.parse(isoDate);
                if (date != null) {
                    java.text.SimpleDateFormat output = new java.text.SimpleDateFormat("dd MMM yyyy\nhh:mm a",
                            Locale.US);
                    return output.format(date);
                }
            } catch (java.text.ParseException ignored) {
            }
        }
        return isoDate;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView itemDateTv, itemUserIdTv, itemDiamondsTv, itemAmountTv, itemStatusTv;
        /**
         * Layout values captured once at creation, before any bind has changed them.
         */
        int padLeft, padRight, padBottom, marginBottom;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            itemDateTv = itemView.findViewById(R.id.itemDateTv);
            itemUserIdTv = itemView.findViewById(R.id.itemUserIdTv);
            itemDiamondsTv = itemView.findViewById(R.id.itemDiamondsTv);
            itemAmountTv = itemView.findViewById(R.id.itemAmountTv);
            itemStatusTv = itemView.findViewById(R.id.itemStatusTv);
            padLeft = itemView.getPaddingLeft();
            padRight = itemView.getPaddingRight();
            padBottom = itemView.getPaddingBottom();
            // Inflating against the RecyclerView parent gives the view margin-capable layout
            // params; any other type falls back to a zero margin.
            marginBottom = itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                    ? ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).bottomMargin : 0;
        }
    }
}
