/*
 * Shows policy tiers as rows of target amount, commission percent and reward, and highlights each
 * tier whose target the purchased amount has reached. setData replaces the tier list, the
 * purchased total and the claimed milestones together, then redraws every row. Binding reads the
 * tier at each position and compares its target with the stored purchased total.
 */
package com.calbetro.zagolive.adaptar;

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
import com.calbetro.zagolive.network.model.PolicyStatusResponse;
import com.calbetro.zagolive.utils.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlatformPolicyAdapter extends RecyclerView.Adapter<PlatformPolicyAdapter.ViewHolder> {

    private final Context context;
    private List<PolicyStatusResponse.PlatformPolicy> policyList = new ArrayList<>();
    private double currentPurchased = 0;
    private List<Integer> claimedMilestones = new ArrayList<>();

    public PlatformPolicyAdapter(Context context) {
        this.context = context;
    }

    /**
     * The policies list is kept by reference, and a null claimed list is replaced with an empty
     * one.
     */
    public void setData(List<PolicyStatusResponse.PlatformPolicy> policies, double purchased, List<Integer> claimed) {
        this.policyList = policies;
        this.currentPurchased = purchased;
        this.claimedMilestones = claimed != null ? claimed : new ArrayList<>();
        // A change to the purchased total can flip the highlight of any tier, so every row is
        // redrawn.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_platform_policy, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PolicyStatusResponse.PlatformPolicy item = policyList.get(position);

        // Target amount format (e.g. 10000 -> 10K)
        holder.targetTv.setText(formatTarget(item.getTargetDiamonds()));
        
        // Commission Percent (e.g. 2.0 -> 2%)
        holder.percentTv.setText(String.format(Locale.getDefault(), "%.0f%%", item.getCommissionPercent()));
        
        // Reward diamonds
        holder.rewardTv.setText(Numbers.compact(item.getRewardDiamonds()));

        // Hide divider for the last item
        if (position == policyList.size() - 1) {
            // Only the row at the last index loses its divider; the else branch restores it
            // because holders are recycled between positions.
            holder.bottomDivider.setVisibility(View.GONE);
        } else {
            holder.bottomDivider.setVisibility(View.VISIBLE);
        }

        // Color reached milestones
        if (currentPurchased >= item.getTargetDiamonds()) {
            holder.targetTv.setTextColor(ContextCompat.getColor(context, R.color.colorBrand));
            holder.rewardTv.setTextColor(ContextCompat.getColor(context, R.color.colorBrand));
            // Color.parseColor reads eight hex digits as alpha followed by RGB, so this gives a
            // faint translucent tint.
            holder.itemView.setBackgroundColor(Color.parseColor("#1A00AA71"));
        } else {
            holder.targetTv.setTextColor(ContextCompat.getColor(context, R.color.btn_des_color));
            holder.rewardTv.setTextColor(ContextCompat.getColor(context, R.color.btn_des_color));
            // A value of 0 is fully transparent, which removes the reached tint.
            holder.itemView.setBackgroundColor(0);
        }
    }

    /**
     * Values are rounded half up to whole units: 1,500,000 gives "2M", 2500 gives "3K", and values
     * under 1000 are cut to an int, so 999.9 gives "999".
     */
    private String formatTarget(double value) {
        if (value >= 1000000) {
            return String.format(Locale.getDefault(), "%.0fM", value / 1000000);
        } else if (value >= 1000) {
            return String.format(Locale.getDefault(), "%.0fK", value / 1000);
        } else {
            return String.valueOf((int) value);
        }
    }

    @Override
    public int getItemCount() {
        return policyList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView targetTv, percentTv, rewardTv;
        View bottomDivider;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            targetTv = itemView.findViewById(R.id.targetTv);
            percentTv = itemView.findViewById(R.id.percentTv);
            rewardTv = itemView.findViewById(R.id.rewardTv);
            bottomDivider = itemView.findViewById(R.id.bottomDivider);
        }
    }
}
