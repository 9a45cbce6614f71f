/*
 * Shows a bottom sheet of online people, with search and a follow button per row. show() creates a
 * fresh instance whose constructor inflates and wires the layout. Each keystroke restarts a timer
 * on a main-thread handler. When the timer fires, load() cancels any request in flight and asks
 * for page 1 with the trimmed query. The adapter holds the rows plus a set of ids followed while
 * the sheet is open. Dismissing drops the timer and the pending request, then calls the caller's
 * callback.
 */
package com.calbetro.zagolive.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.PeopleApi;
import com.calbetro.zagolive.network.RoomApi;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Bottom sheet for the follow task: a searchable list of online users the current user
 * doesn't follow yet, each row with a Follow button. Search input is debounced.
 */
public final class TaskFollowSheet {

    /**
     * Called from the dismiss listener after the timer and the request have been dropped.
     */
    public interface OnClosed { void onClosed(); }

    /**
     * The wait after the last keystroke. For example, typing "a" then "b" within 450 ms removes
     * the queued run for "a" and sends a single request, for "ab".
     */
    private static final long DEBOUNCE_MS = 450;

    private final Context ctx;
    private final PeopleApi people;
    private final RoomApi rooms;
    private final BottomSheetDialog dialog;
    /**
     * Bound to the main looper, so the debounced search runs on the UI thread and can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Adapter adapter = new Adapter();

    private EditText input;
    private ProgressBar progress;
    private TextView empty;
    /**
     * The newest people request. Both load() and the dismiss listener cancel it, which makes its
     * callbacks return early.
     */
    private Call<ApiModels.PeopleResponse> pending;

    private TaskFollowSheet(Context ctx) {
        this.ctx = ctx;
        people = ApiClient.get(ctx).create(PeopleApi.class);
        rooms = ApiClient.get(ctx).create(RoomApi.class);

        // Inflated with no parent because the dialog supplies the container.
        View v = LayoutInflater.from(ctx).inflate(R.layout.bottom_sheet_search, null);
        dialog = new BottomSheetDialog(ctx);
        dialog.setContentView(v);
        bind(v);

        // Transparent sheet, 70% of the screen height, expanded on show.
        dialog.setOnShowListener(di -> {
            // Looked up in the show listener because the sheet container exists only once the
            // dialog is shown. On a 2400 px tall screen the height becomes 1680 px.
            FrameLayout fl = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (fl == null) return;
            fl.setBackgroundColor(Color.TRANSPARENT);
            ViewGroup.LayoutParams lp = fl.getLayoutParams();
            lp.height = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.7f);
            fl.setLayoutParams(lp);
            BottomSheetBehavior<FrameLayout> bh = BottomSheetBehavior.from(fl);
            // With collapsing skipped, dragging down from expanded hides the sheet instead of
            // stopping at peek height.
            bh.setSkipCollapsed(true);
            bh.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
    }

    /** Open the sheet; onClosed fires on dismiss. */
    public static void show(@NonNull Context ctx, @NonNull OnClosed onClosed) {
        // Each call builds its own instance, so no state is shared between sheets.
        TaskFollowSheet s = new TaskFollowSheet(ctx);
        s.dialog.setOnDismissListener(d -> {
            // Removes a queued search so it cannot fire after closing.
            s.handler.removeCallbacksAndMessages(null);
            if (s.pending != null) s.pending.cancel();
            onClosed.onClosed();
        });
        s.dialog.show();
    }

    private void bind(View v) {
        input = v.findViewById(R.id.searchETId);
        ImageView clear = v.findViewById(R.id.clearSearchId);
        TextView header = v.findViewById(R.id.recentSearchHeaderId);
        progress = v.findViewById(R.id.searchProgressId);
        empty = v.findViewById(R.id.emptyTextId);
        RecyclerView list = v.findViewById(R.id.searchResultRV);
        View history = v.findViewById(R.id.recentSearchRV);          // unused here
        history.setVisibility(View.GONE);

        v.findViewById(R.id.closeSheetId).setOnClickListener(x -> dialog.dismiss());
        header.setText(R.string.task_follow_title);
        header.setVisibility(View.VISIBLE);
        list.setVisibility(View.VISIBLE);
        list.setLayoutManager(new LinearLayoutManager(ctx));
        list.setAdapter(adapter);

        // Clearing the text fires the watcher, so an empty-query reload follows after the
        // debounce.
        clear.setOnClickListener(x -> input.setText(""));
        // One Runnable instance is reused so removeCallbacks can match it. It reads the text only
        // when it fires.
        Runnable run = () -> load(input.getText().toString().trim());
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                handler.removeCallbacks(run);
                handler.postDelayed(run, DEBOUNCE_MS);
            }
        });
        // The first load runs at once, without the debounce.
        load(""); // initial load with an empty query
    }

    private void load(String q) {
        if (pending != null) pending.cancel();   // only the newest request lives
        progress.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        // An empty query is sent as null, and the page is fixed at 1.
        pending = people.online(1, q.isEmpty() ? null : q);
        pending.enqueue(new Callback<ApiModels.PeopleResponse>() {
            @Override public void onResponse(@NonNull Call<ApiModels.PeopleResponse> call,
                                             @NonNull Response<ApiModels.PeopleResponse> response) {
                if (call.isCanceled()) return;   // a newer request owns the spinner
                progress.setVisibility(View.GONE);
                List<ApiModels.Person> out = new ArrayList<>();
                if (response.isSuccessful() && response.body() != null && response.body().users != null) {
                    for (ApiModels.Person p : response.body().users) {
                        // Drops null rows, people already followed, and the row whose friendState
                        // is "ME".
                        if (p != null && !p.isFollowing && !"ME".equals(p.friendState)) out.add(p);
                    }
                }
                // Replaces the rows even with an empty result. An HTTP error therefore clears the
                // list and shows the empty text.
                adapter.submit(out);
                empty.setVisibility(out.isEmpty() ? View.VISIBLE : View.GONE);
            }
            @Override public void onFailure(@NonNull Call<ApiModels.PeopleResponse> call, @NonNull Throwable t) {
                if (call.isCanceled()) return;
                progress.setVisibility(View.GONE);
                // On failure the previous rows stay, and the empty text shows only if nothing is
                // listed.
                empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void follow(@NonNull ApiModels.Person p, @NonNull TextView button) {
        // A person without an id gets no request.
        if (p.id == null) return;
        // The button stays disabled after success, because the next bind sees the id in the
        // followed set.
        button.setEnabled(false); // no double-follows while the request flies
        rooms.follow(p.id).enqueue(new Callback<RoomModels.FollowResponse>() {
            @Override public void onResponse(@NonNull Call<RoomModels.FollowResponse> call,
                                             @NonNull Response<RoomModels.FollowResponse> response) {
                if (response.isSuccessful()) {
                    // submit never clears this set, so a followed person shows Following again if
                    // a later search returns them.
                    adapter.followed.add(p.id);
                    // The whole list is rebound because the row's position is not tracked.
                    adapter.notifyDataSetChanged();
                } else {
                    // Re-enabled only on failure so the user can retry.
                    button.setEnabled(true);
                    Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(@NonNull Call<RoomModels.FollowResponse> call, @NonNull Throwable t) {
                button.setEnabled(true);
                Toast.makeText(ctx, R.string.no_internet, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Rows: picture · name + ID · Follow. */
    private final class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        final List<ApiModels.Person> items = new ArrayList<>();
        final Set<String> followed = new HashSet<>();

        void submit(List<ApiModels.Person> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        @NonNull
        @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int t) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_follow_suggest, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull Holder h, int pos) {
            ApiModels.Person p = items.get(pos);
            Glide.with(h.avatar).load(p.avatarUrl).placeholder(R.drawable.sample_profile_img)
                    .error(R.drawable.sample_profile_img).into(h.avatar);
            // Falls back to the id when the name is missing. The ID line prefers shortId, so an
            // empty shortId with id "u1" shows "ID u1".
            h.name.setText((p.name == null || p.name.isEmpty()) ? p.id : p.name);
            h.idText.setText("ID " + ((p.shortId == null || p.shortId.isEmpty()) ? p.id : p.shortId));

            // A row with a null id always counts as not followed.
            boolean done = p.id != null && followed.contains(p.id);
            h.follow.setText(done ? R.string.following : R.string.follow);
            h.follow.setBackgroundResource(done ? R.drawable.my_task_claimed_button
                    : R.drawable.my_task_go_button);
            h.follow.setAlpha(done ? 0.7f : 1f);
            h.follow.setEnabled(!done);
            // Set on every bind because holders are recycled. The listener captures this
            // position's person and button.
            h.follow.setOnClickListener(x -> follow(p, h.follow));
        }

        @Override public int getItemCount() { return items.size(); }

        final class Holder extends RecyclerView.ViewHolder {
            final ImageView avatar;
            final TextView name, idText, follow;
            Holder(@NonNull View v) {
                super(v);
                avatar = v.findViewById(R.id.suggestAvatarId);
                name = v.findViewById(R.id.suggestNameId);
                idText = v.findViewById(R.id.suggestIdId);
                follow = v.findViewById(R.id.suggestFollowId);
            }
        }
    }
}
