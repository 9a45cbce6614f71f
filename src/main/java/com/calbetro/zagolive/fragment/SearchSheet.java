/*
 * Builds a bottom-sheet dialog for finding users. Typing waits for the text to settle before
 * sending one search request, and queries that are too short fall back to the stored recent list.
 * The private constructor inflates the layout and calls bind, which wires the views, the two
 * adapters and the text listener; show is the only way in. The field pending holds the latest
 * request, so a newer search, a return to the recent list or a dismissal can cancel it, and
 * responses from any other call are dropped. Opening a user from either list records it in
 * history, starts the profile screen and closes the sheet.
 */
package com.calbetro.zagolive.fragment;

import android.content.Context;
import android.content.Intent;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.Public_Profile_Activity;
import com.calbetro.zagolive.adaptar.UserSearchAdapter;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.SearchHistoryStore;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Bottom-sheet user search: debounced search, results navigate to the public
 * profile and are recorded into the recent-search history shown while idle.
 */
public final class SearchSheet {

    /**
     * Quiet period after the last edit before a search is sent; each new edit restarts it.
     */
    private static final long DEBOUNCE_MS = 500L;
    /**
     * Trimmed queries shorter than this (zero or one character) show the recent list instead of
     * searching.
     */
    private static final int MIN_QUERY = 2;

    private final Context ctx;
    private final BottomSheetDialog dialog;
    /**
     * Bound to the main looper so the delayed search runs on the UI thread, and it can be cleared
     * in one call on dismiss.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private EditText input;
    private ImageView clear;
    private TextView recentHeader, emptyText;
    private ProgressBar progress;
    private RecyclerView resultRV, recentRV;
    private UserSearchAdapter resultAdapter, recentAdapter;
    /**
     * Latest search request; the callbacks compare against it by identity so only its answer
     * updates the views.
     */
    private Call<List<ApiModels.User>> pending;

    private SearchSheet(Context context) {
        this.ctx = context;
        View v = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_search, null);
        dialog = new BottomSheetDialog(context);
        dialog.setContentView(v);
        bind(v);
        // The sheet container is looked up when the dialog is shown. Its height is fixed to 60% of
        // the screen (a 2000 px tall screen gives 1200 px), and it opens expanded, skipping the
        // collapsed state.
        dialog.setOnShowListener(d -> {
            FrameLayout bs = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bs != null) {
                bs.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                ViewGroup.LayoutParams lp = bs.getLayoutParams();
                lp.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.6f);
                bs.setLayoutParams(lp);
                BottomSheetBehavior<FrameLayout> b = BottomSheetBehavior.from(bs);
                b.setSkipCollapsed(true);
                b.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // Removes any queued debounce run and cancels the request so nothing touches the views
        // after the sheet closes.
        dialog.setOnDismissListener(d -> {
            handler.removeCallbacksAndMessages(null);
            if (pending != null) pending.cancel();
        });
    }

    public static void show(Context context) {
        new SearchSheet(context).dialog.show();
    }

    private void bind(View v) {
        input = v.findViewById(R.id.searchETId);
        clear = v.findViewById(R.id.clearSearchId);
        recentHeader = v.findViewById(R.id.recentSearchHeaderId);
        emptyText = v.findViewById(R.id.emptyTextId);
        progress = v.findViewById(R.id.searchProgressId);
        resultRV = v.findViewById(R.id.searchResultRV);
        recentRV = v.findViewById(R.id.recentSearchRV);

        v.findViewById(R.id.closeSheetId).setOnClickListener(x -> dialog.dismiss());
        // Setting empty text fires afterTextChanged with a query below the minimum, which switches
        // back to the recent list.
        clear.setOnClickListener(x -> input.setText(""));

        // Search results offer no removal, so onRemove does nothing here.
        resultAdapter = new UserSearchAdapter(false, new UserSearchAdapter.Listener() {
            @Override public void onClick(ApiModels.User u) { open(u); }
            @Override public void onRemove(ApiModels.User u) { }
        });
        recentAdapter = new UserSearchAdapter(true, new UserSearchAdapter.Listener() {
            @Override public void onClick(ApiModels.User u) { open(u); }
            // Deletes the entry from storage and from the list, and hides the header once the last
            // entry is gone.
            @Override public void onRemove(ApiModels.User u) {
                SearchHistoryStore.remove(ctx, u.id);
                recentAdapter.removeUser(u);
                if (recentAdapter.isEmpty()) recentHeader.setVisibility(View.GONE);
            }
        });
        resultRV.setLayoutManager(new LinearLayoutManager(ctx));
        resultRV.setAdapter(resultAdapter);
        recentRV.setLayoutManager(new LinearLayoutManager(ctx));
        recentRV.setAdapter(recentAdapter);

        // Starts in the recent-list state before any text is typed.
        showRecent();

        // Debounced live search.
        Runnable run = () -> search(input.getText().toString().trim());
        // Every edit removes the queued runnable before deciding. Typing "ab" quickly schedules
        // one search 500 ms after the "b"; deleting back to "a" shows the recent list at once. The
        // runnable reads the text when it runs, not when it was posted.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                handler.removeCallbacks(run);
                String q = s.toString().trim();
                if (q.length() < MIN_QUERY) showRecent();
                else handler.postDelayed(run, DEBOUNCE_MS);
            }
        });
    }

    private void showRecent() {
        // Cancels any in-flight search so a late answer cannot replace the recent list.
        if (pending != null) pending.cancel();
        List<ApiModels.User> recent = SearchHistoryStore.load(ctx);
        recentAdapter.submit(recent);
        resultRV.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        recentRV.setVisibility(View.VISIBLE);
        recentHeader.setVisibility(!recent.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void search(String q) {
        if (pending != null) pending.cancel();
        recentHeader.setVisibility(View.GONE);
        recentRV.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        Call<List<ApiModels.User>> call = ApiClient.get(ctx).auth().searchUsers(q);
        pending = call;
        call.enqueue(new Callback<List<ApiModels.User>>() {
            @Override public void onResponse(Call<List<ApiModels.User>> c, Response<List<ApiModels.User>> r) {
                // Ignores answers from a call that a newer search has replaced, or that arrive
                // after the sheet closed.
                if (c != pending || !dialog.isShowing()) return;
                progress.setVisibility(View.GONE);
                // An unsuccessful HTTP status is handled like an empty result, so the empty text
                // is shown.
                List<ApiModels.User> list = r.isSuccessful() ? r.body() : null;
                resultAdapter.submit(list);
                boolean empty = list == null || list.isEmpty();
                resultRV.setVisibility(empty ? View.GONE : View.VISIBLE);
                emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
            @Override public void onFailure(Call<List<ApiModels.User>> c, Throwable t) {
                // Cancelled calls report through onFailure and are ignored here, as are stale
                // calls.
                if (c.isCanceled() || c != pending || !dialog.isShowing()) return;
                progress.setVisibility(View.GONE);
                resultRV.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        });
    }

    private void open(ApiModels.User u) {
        // Records the user in history first, then starts the profile screen with the user id and
        // closes the sheet.
        SearchHistoryStore.add(ctx, u);
        Intent i = new Intent(ctx, Public_Profile_Activity.class);
        i.putExtra("user_id", u.id);
        ctx.startActivity(i);
        dialog.dismiss();
    }
}
