/*
 * Fills a grid of tool tiles, each showing the icon and label from a ToolItem. A tile gets a press
 * animation and reports its item to the click listener only when it has a non-empty action id and
 * a listener was supplied; every other tile has no click handler.
 */
package com.calbetro.zagolive.adaptar;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.model.ToolItem;

import java.util.List;

public class ToolsGridAdapter extends RecyclerView.Adapter<ToolsGridAdapter.ViewHolder> {

    public interface OnToolClickListener {
        void onToolClick(ToolItem item);
    }

    private final Context context;
    private final List<ToolItem> items;
    private final OnToolClickListener listener;

    public ToolsGridAdapter(Context context, List<ToolItem> items, OnToolClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_tool_grid, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ToolItem item = items.get(position);
        // An iconRes of 0 means no icon. INVISIBLE rather than GONE keeps the tile's space, so
        // grid cells stay the same size.
        if (item.iconRes != 0) {
            holder.icon.setImageResource(item.iconRes);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }
        // A null or empty label is hidden the same way, so the tile keeps its height.
        if (item.label != null && !item.label.isEmpty()) {
            holder.label.setText(item.label);
            holder.label.setVisibility(View.VISIBLE);
        } else {
            holder.label.setVisibility(View.INVISIBLE);
        }

        // The handler is set or cleared on every bind because holders are recycled. Without the
        // clear, a tile without an action would keep the previous item's handler.
        if (item.actionId != null && !item.actionId.isEmpty() && listener != null) {
            holder.itemView.setOnClickListener(v -> {
                // The icon shrinks to 0.8 scale over 90 ms, then returns to full size over 110 ms,
                // 200 ms in all. The listener is called right away, not after the animation ends.
                AnimatorSet anim = new AnimatorSet();
                ObjectAnimator down = ObjectAnimator.ofPropertyValuesHolder(holder.icon,
                        PropertyValuesHolder.ofFloat("scaleX", 1f, 0.8f),
                        PropertyValuesHolder.ofFloat("scaleY", 1f, 0.8f));
                ObjectAnimator up = ObjectAnimator.ofPropertyValuesHolder(holder.icon,
                        PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1f));
                down.setDuration(90);
                up.setDuration(110);
                anim.playSequentially(down, up);
                anim.start();
                listener.onToolClick(item);
            });
        } else {
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.toolIcon);
            label = itemView.findViewById(R.id.toolLabel);
        }
    }
}
