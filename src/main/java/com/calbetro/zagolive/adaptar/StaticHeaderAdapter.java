package com.calbetro.zagolive.adaptar;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * One fixed row: shows a given view above a list (used first in a ConcatAdapter). The view may
 * come from the screen's layout; it is taken out of its parent there at once (not while the
 * parent lays out its children) to become the row.
 */
public class StaticHeaderAdapter extends RecyclerView.Adapter<StaticHeaderAdapter.Holder> {

    private final View header;

    public StaticHeaderAdapter(View header) {
        this.header = header;
        if (header.getParent() != null) ((ViewGroup) header.getParent()).removeView(header);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(header);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) { }

    @Override
    public int getItemCount() {
        return 1;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(@NonNull View v) {
            super(v);
        }
    }
}
