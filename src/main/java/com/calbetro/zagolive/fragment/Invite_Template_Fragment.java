/*
 * Lists invite templates in a two-column grid and shares my invite message with a chosen
 * template's picture link. Two independent requests start in onCreateView: the template list,
 * which fills templates and the empty view, and my referral data, which fills mine. Rows can
 * appear before mine loads, and a share tap then does nothing until the referral response has
 * arrived. The template request goes through the room ApiClient, the referral request through the
 * network package's ApiClient.
 */
package com.calbetro.zagolive.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ReferralApi;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.model.InviteTemplateModel;
import com.calbetro.zagolive.network.room.model.InviteTemplateResponse;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Invite templates (picture, name, badge, share count). Sharing one sends my invite message with
 * the template's picture link.
 */
public class Invite_Template_Fragment extends Fragment {

    /**
     * Owned by the fragment and read directly by the adapter by position, so every change must be
     * followed by notifyDataSetChanged.
     */
    private final List<InviteTemplateModel> templates = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    /**
     * Stays null while no successful referral response with a body has arrived, which keeps
     * share() from doing anything.
     */
    private ReferralApi.Mine mine;
    private RecyclerView list;
    private TextView empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite__template_, container, false);
        list = view.findViewById(R.id.templateListId);
        empty = view.findViewById(R.id.templateEmptyId);
        list.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        list.setAdapter(adapter);

        ApiClient.getInstance(requireContext()).getApiService().getInviteTemplates()
                .enqueue(new Callback<InviteTemplateResponse>() {
                    @Override public void onResponse(Call<InviteTemplateResponse> c, Response<InviteTemplateResponse> r) {
                        if (!isAdded()) return;
                        // Cleared before refilling, so an unsuccessful response or one without
                        // data leaves an empty grid and shows the empty view.
                        templates.clear();
                        if (r.isSuccessful() && r.body() != null && r.body().getData() != null) {
                            templates.addAll(r.body().getData());
                        }
                        adapter.notifyDataSetChanged();
                        showEmpty();
                    }
                    @Override public void onFailure(Call<InviteTemplateResponse> c, Throwable t) {
                        if (!isAdded()) return;
                        // On failure the list keeps what it already held, so the empty view shows
                        // only if nothing had loaded before.
                        showEmpty();
                        Toast.makeText(requireContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                    }
                });
        // The code and link that go into every shared template.
        com.calbetro.zagolive.network.ApiClient.get(requireContext()).create(ReferralApi.class).mine()
                .enqueue(new Callback<ReferralApi.Mine>() {
                    @Override public void onResponse(Call<ReferralApi.Mine> c, Response<ReferralApi.Mine> r) {
                        // An unsuccessful response leaves mine as it was; the toast shows whenever
                        // no referral data is held afterwards.
                        if (r.isSuccessful()) mine = r.body();
                        if (mine == null && isAdded()) {
                            Toast.makeText(requireContext(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override public void onFailure(Call<ReferralApi.Mine> c, Throwable t) {
                        if (!isAdded()) return;
                        Toast.makeText(requireContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                    }
                });
        return view;
    }

    private void showEmpty() {
        // The empty text and the grid are never visible at the same time.
        empty.setVisibility(templates.isEmpty() ? View.VISIBLE : View.GONE);
        list.setVisibility(templates.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void share(InviteTemplateModel t) {
        // Nothing to share before my code has loaded.
        if (mine == null || mine.code == null) return;
        String text = getString(R.string.inv_share_text, mine.rewardInvitee != null ? mine.rewardInvitee : "0",
                mine.link != null ? mine.link : "", mine.code);
        // A non-empty picture link goes on its own line after the message: the message, a newline,
        // then the image URL.
        String image = ApiClient.img(t.getImageUrl());
        if (!image.isEmpty()) text = text + "\n" + image;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, getString(R.string.invite_now)));
    }

    /**
     * Inner class reading the fragment's templates list by position.
     */
    private class Adapter extends RecyclerView.Adapter<Holder> {
        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_invite_template, parent, false));
        }

        @Override public void onBindViewHolder(Holder h, int position) { h.bind(templates.get(position)); }

        @Override public int getItemCount() { return templates.size(); }
    }

    /**
     * Inner class, so bind can reach the fragment's share() and getString().
     */
    private class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name, badge, count;
        final View shareButton;

        Holder(View v) {
            super(v);
            image = v.findViewById(R.id.templateImageId);
            name = v.findViewById(R.id.templateNameId);
            badge = v.findViewById(R.id.templateBadgeId);
            count = v.findViewById(R.id.templateCountId);
            shareButton = v.findViewById(R.id.templateShareId);
        }

        void bind(InviteTemplateModel t) {
            // The same placeholder shows while the picture loads and when it fails to load.
            Glide.with(image).load(ApiClient.img(t.getImageUrl()))
                    .placeholder(R.drawable.img_placeholder).error(R.drawable.img_placeholder)
                    .into(image);
            name.setText(t.getTemplateName());
            // The badge shows only when the template has one.
            boolean hasBadge = t.getBadgeText() != null && !t.getBadgeText().isEmpty();
            badge.setText(hasBadge ? t.getBadgeText() : "");
            badge.setVisibility(hasBadge ? View.VISIBLE : View.GONE);
            // share_count receives the template's share count as its format argument.
            count.setText(getString(R.string.share_count, t.getShareCount()));
            // The listener is replaced on each bind, so a recycled holder shares the template it
            // now shows, not an earlier one.
            shareButton.setOnClickListener(v -> share(t));
        }
    }
}
