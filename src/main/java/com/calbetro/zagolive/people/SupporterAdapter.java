package com.calbetro.zagolive.people;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.ApiModels;

import java.util.ArrayList;
import java.util.List;

/**
 * Supporter rows below the top three: rank, avatar with frame and badge, name, level and diamonds,
 * each bound by {@link SupporterBinder}. Layout: item_supporter_row.xml.
 */
public class SupporterAdapter extends RecyclerView.Adapter<SupporterAdapter.Holder> {

    private final List<ApiModels.SupporterRow> rows = new ArrayList<>();

    /** Replaces all rows; null empties the list. */
    public void set(List<ApiModels.SupporterRow> list) {
        rows.clear();
        if (list != null) rows.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_supporter_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        SupporterBinder.bind(holder.itemView, rows.get(position));
    }

    /** A recycled row drops its frame and badge animations. */
    @Override
    public void onViewRecycled(@NonNull Holder holder) {
        SupporterBinder.clear(holder.itemView);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(@NonNull View v) {
            super(v);
        }
    }
}
