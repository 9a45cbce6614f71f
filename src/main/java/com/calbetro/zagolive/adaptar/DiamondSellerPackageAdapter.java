/*
 * Shows diamond packages for sale, each with a compact diamond count and a price, and keeps track
 * of one selected row. setPackages replaces the list reference and redraws everything. A tap moves
 * the selection to the tapped row, redraws the old and new rows so that only one shows the
 * selected background, and passes the package to the listener. The last row's padding and bottom
 * margin are removed at bind time and restored on other rows from values the holder saved when it
 * was created.
 */
package com.calbetro.zagolive.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.DiamondSellerPackage;

import java.util.ArrayList;
import java.util.List;

public class DiamondSellerPackageAdapter extends RecyclerView.Adapter<DiamondSellerPackageAdapter.ViewHolder> {

    /**
     * Starts as an empty list so getItemCount works before setPackages; afterwards it is the
     * caller's own list, not a copy.
     */
    private List<DiamondSellerPackage> packageList = new ArrayList<>();
    private final Context context;
    /**
     * Index of the selected row in packageList; no row matches NO_POSITION, so every row starts
     * deselected, and setPackages does not reset it.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private final OnPackageClickListener listener;

    public interface OnPackageClickListener {
        void onPackageClick(DiamondSellerPackage item);
    }

    public DiamondSellerPackageAdapter(Context context, OnPackageClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPackages(List<DiamondSellerPackage> packages) {
        this.packageList = packages;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_diamond_package, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        DiamondSellerPackage item = packageList.get(position);

        holder.diamondAmountTV.setText(
                formatDiamondAmount(item.getDiamonds())
        );

        // A missing currency type is treated as "BDT"; only "USD", in any case, gets a "$" before
        // the number, and any other code prints as code, space and number, e.g. "EUR 10".
        String currency = item.getCurrencyType() != null ? item.getCurrencyType() : "BDT";
        if (currency.equalsIgnoreCase("USD")) {
            holder.priceTV.setText("$" + item.getPriceBdt());
        } else {
            holder.priceTV.setText(currency + " " + item.getPriceBdt());
        }

        /*
         * SELECTED STATE LOGIC
         */

        if (selectedPosition == position) {

            holder.mainLayoutId.setBackgroundResource(
                    R.drawable.wallet_item_selected_bg
            );

        } else {

            holder.mainLayoutId.setBackgroundResource(
                    R.drawable.wallet_item_deselected_bg
            );

        }

        holder.itemView.setOnClickListener(v -> {

            int previousSelected = selectedPosition;

            // Reads the holder's current position rather than the bound one, so the selection
            // follows the row if items moved since it was bound.
            selectedPosition = holder.getAdapterPosition();

            // Redrawing just the previous and the new index updates two rows instead of the whole
            // list.
            notifyItemChanged(previousSelected);
            notifyItemChanged(selectedPosition);

            if (listener != null) {
                listener.onPackageClick(item);
            }

        });
        // The last row is drawn flush at the bottom; the else branch restores the saved values for
        // a view recycled from that position.
        if (position == packageList.size() - 1) {
            holder.itemView.setPadding(0, holder.itemView.getPaddingTop(), 0, 0);
            if (holder.itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                lp.bottomMargin = 0;
                holder.itemView.setLayoutParams(lp);
            }
        } else {
            holder.itemView.setPadding(holder.basePaddingLeft, holder.itemView.getPaddingTop(),
                    holder.basePaddingRight, holder.basePaddingBottom);
            if (holder.itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                lp.bottomMargin = holder.baseBottomMargin;
                holder.itemView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Divides by the largest unit the value reaches and appends its letter: 1_500 gives "1.5k",
     * 2_000_000 gives "2M", and 999 stays "999".
     */
    private String formatDiamondAmount(long number) {
        if (number >= 1_000_000_000_000L) {
            double val = (double) number / 1_000_000_000_000L;
            return formatCompact(val) + "T";
        }
        if (number >= 1_000_000_000L) {
            double val = (double) number / 1_000_000_000;
            return formatCompact(val) + "B";
        }
        if (number >= 1_000_000) {
            double val = (double) number / 1_000_000;
            return formatCompact(val) + "M";
        }
        if (number >= 1_000) {
            double val = (double) number / 1_000;
            return formatCompact(val) + "k";
        }
        return String.valueOf(number);
    }

    private String formatCompact(double val) {
        // Whole values print without a decimal point; others round to two places, then drop
        // trailing zeros and a bare trailing dot, e.g. 1.234 gives "1.23", 1.2 gives "1.2" and
        // 1.999 rounds to "2.00" and ends as "2".
        if (val == Math.floor(val)) {
            return String.valueOf((long) val);
        } else {
            return String.format("%.2f", val).replaceAll("0+$", "").replaceAll("\\.$", "");
        }
    }

    @Override
    public int getItemCount() {
        return packageList.size();
    }

    private String formatWithCommas(int number) {
        return com.calbetro.zagolive.utils.Numbers.compact(number);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView diamondAmountTV;
        TextView priceTV;
        android.widget.RelativeLayout mainLayoutId;
        /**
         * Base values are read once at creation so binds can restore them after the last-row case
         * has zeroed them.
         */
        final int basePaddingLeft;
        final int basePaddingRight;
        final int basePaddingBottom;
        final int baseBottomMargin;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            basePaddingLeft = itemView.getPaddingLeft();
            basePaddingRight = itemView.getPaddingRight();
            basePaddingBottom = itemView.getPaddingBottom();
            baseBottomMargin = itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                    ? ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).bottomMargin : 0;

            diamondAmountTV = itemView.findViewById(R.id.diamondAmountTVId);
            priceTV = itemView.findViewById(R.id.afterDiscountPriceTVId);
            mainLayoutId = itemView.findViewById(R.id.mainLayoutId);
        }
    }
}
