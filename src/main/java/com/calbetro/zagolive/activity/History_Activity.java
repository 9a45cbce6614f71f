/*
 * Shows one month of the user's live-session history for one live type: a list of days fetched
 * page by page from HistoryApi, plus summary totals and target progress cards. load() is the only
 * path to the server. A fresh load resets to page 1 and replaces the list, while a load triggered
 * by scrolling appends the next page. Month, tab and page-size changes all call load(true). Each
 * request carries a sequence number so only the newest response is applied, and a failure rolls
 * month and page back to what is on screen. hm and hms format every duration shown.
 */
package com.calbetro.zagolive.activity;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.HistoryApi;
import com.calbetro.zagolive.network.model.HistoryModels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class History_Activity extends AppCompatActivity {

    private static final int GREEN = 0xFF2EA043;   // target met / current window
    private static final int BLUE  = 0xFF1E7BF6;   // target in progress

    private HistoryApi api;

    private TextView monthText, daysText, timeText, tabVideoText, tabAudioText;
    private View tabVideoLine, tabAudioLine;
    private TextView pageSizeText;
    private LinearLayout windowsBox;
    private RecyclerView list;
    private View empty;

    private String liveType = "VIDEO";   // active tab — matches the API's liveType
    private final List<HistoryModels.DayItem> items = new ArrayList<>();
    private final Adapter adapter = new Adapter();

    /**
     * Null until the first successful response, which sets it from the month the server returns; a
     * month picked from the menu is sent as is.
     */
    private String month;
    private String shownMonth;   // month of the rows currently on screen
    private List<String> months = new ArrayList<>();   // picker months
    /**
     * Pages are 1-based; after any successful response pageCount is at least 1.
     */
    private int page = 1, pageCount = 1, pageSize = 25;
    /**
     * While true, the scroll listener will not start another page load; only a response or failure
     * that matches reqSeq clears it.
     */
    private boolean loading;
    // Monotonic id for requests: a page-2 response left in flight when the user
    // switches the month must not append stale dates into the new month's list.
    private int reqSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_history);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return insets;
        });

        api = ApiClient.get(this).create(HistoryApi.class);

        monthText    = findViewById(R.id.historyMonthTextId);
        daysText     = findViewById(R.id.historyDaysTextId);
        timeText     = findViewById(R.id.historyTimeTextId);
        pageSizeText = findViewById(R.id.pageSizeTextId);
        windowsBox   = findViewById(R.id.historyWindowsId);
        list         = findViewById(R.id.historyListId);
        empty        = findViewById(R.id.historyEmptyId);

        findViewById(R.id.historyBackId).setOnClickListener(v -> finish());
        findViewById(R.id.monthPickerId).setOnClickListener(v -> showMonthMenu(v));
        findViewById(R.id.pageSizePickerId).setOnClickListener(v -> showSizeMenu(v));

        tabVideoText = findViewById(R.id.tabVideoTextId);
        tabAudioText = findViewById(R.id.tabAudioTextId);
        tabVideoLine = findViewById(R.id.tabVideoLineId);
        tabAudioLine = findViewById(R.id.tabAudioLineId);
        findViewById(R.id.tabVideoId).setOnClickListener(v -> switchType("VIDEO"));
        findViewById(R.id.tabAudioId).setOnClickListener(v -> switchType("AUDIO"));

        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Loads more only on a downward scroll, with no request in flight and pages still
                // left.
                if (dy <= 0 || loading || page >= pageCount) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                // Prefetches near the end of the list: with 25 rows, a last visible position of 21
                // or higher requests page 2.
                if (lm.findLastVisibleItemPosition() >= items.size() - 4) {
                    // The page number is advanced before the request; if the request fails, load()
                    // decrements it again so a later scroll retries the same page.
                    page++;
                    load(false);
                }
            }
        });

        // Resting placeholders while the first page is in flight.
        // load(true) below swaps in the real values.
        daysText.setText(getString(R.string.history_days, 0));
        timeText.setText(getString(R.string.history_total_time, hms(0)));
        pageSizeText.setText(getString(R.string.history_per_page, pageSize));
        load(true);
    }

    /** Fetch a page. fresh=true clears the list and resets to page 1. */
    private void load(boolean fresh) {
        // Saved so a failed fresh load can restore the page the visible rows came from.
        final int prevPage = page;
        if (fresh) page = 1;
        loading = true;
        // Each call gets a new id, and callbacks compare it with reqSeq so that only the newest
        // request can change state.
        final int seq = ++reqSeq;
        api.live(month, page, pageSize, liveType).enqueue(new Callback<HistoryModels.LiveHistoryResponse>() {
            @Override public void onResponse(Call<HistoryModels.LiveHistoryResponse> c,
                    Response<HistoryModels.LiveHistoryResponse> r) {
                if (seq != reqSeq || isFinishing()) return;   // stale month/tab switch — discard
                loading = false;
                HistoryModels.LiveHistoryResponse b = r.body();
                if (!r.isSuccessful() || b == null) {
                    // A failed fresh load undoes a month the user picked by restoring shownMonth,
                    // and it restores the page; a failed append only steps the page back.
                    if (fresh) { month = shownMonth; page = prevPage; } else page--;
                    toast(getString(R.string.history_load_failed));
                    return;
                }
                month = b.month;
                shownMonth = b.month;
                // Clamped so that a reported 0 still stops scroll paging after page 1.
                pageCount = Math.max(b.pageCount, 1);
                // An empty or missing month list keeps the previous picker choices instead of
                // wiping them.
                if (b.months != null && !b.months.isEmpty()) months = b.months;

                monthText.setText(b.month);
                daysText.setText(getString(R.string.history_days, b.days));
                timeText.setText(getString(R.string.history_total_time, hms(b.totalSeconds)));
                renderWindows(b.target);

                // The list is cleared only after a successful response, so on failure the old rows
                // stay visible.
                if (fresh) items.clear();
                if (b.items != null) items.addAll(b.items);
                adapter.notifyDataSetChanged();

                // The empty state follows the whole list, not just this page, so an empty appended
                // page never hides rows that are already shown.
                boolean none = items.isEmpty();
                empty.setVisibility(none ? View.VISIBLE : View.GONE);
                list.setVisibility(none ? View.GONE : View.VISIBLE);
            }
            @Override public void onFailure(Call<HistoryModels.LiveHistoryResponse> c, Throwable t) {
                if (seq != reqSeq || isFinishing()) return;
                loading = false;
                if (fresh) { month = shownMonth; page = prevPage; } else page--;
                toast(getString(R.string.history_load_failed));
            }
        });
    }

    /** Switch Video/Audio — the table is filtered server-side by liveType. */
    private void switchType(String type) {
        // Tapping the tab that is already active does nothing, which avoids a redundant reload.
        if (type.equals(liveType)) return;
        liveType = type;
        boolean video = "VIDEO".equals(type);
        tabVideoText.setTextColor(getColor(video ? R.color.colorBrand : R.color.dark_charcoal));
        tabAudioText.setTextColor(getColor(video ? R.color.dark_charcoal : R.color.colorBrand));
        tabVideoLine.setVisibility(video ? View.VISIBLE : View.INVISIBLE);
        tabAudioLine.setVisibility(video ? View.INVISIBLE : View.VISIBLE);
        load(true);
    }

    private void showMonthMenu(View anchor) {
        // The picker stays inert until a response has supplied months.
        if (months.isEmpty()) return;
        PopupMenu m = new PopupMenu(this, anchor);
        for (String mo : months) m.getMenu().add(mo);
        m.setOnMenuItemClickListener(it -> {
            String picked = String.valueOf(it.getTitle());
            // Choosing the month already requested skips the reload.
            if (!picked.equals(month)) {
                month = picked;
                load(true);
            }
            return true;
        });
        m.show();
    }

    private void showSizeMenu(View anchor) {
        PopupMenu m = new PopupMenu(this, anchor);
        int[] sizes = {10, 25, 50, 100};
        for (int s : sizes) m.getMenu().add(String.valueOf(s));
        m.setOnMenuItemClickListener(it -> {
            // Menu titles are exactly the integers added above, so this parse cannot fail.
            int picked = Integer.parseInt(String.valueOf(it.getTitle()));
            if (picked != pageSize) {
                pageSize = picked;
                pageSizeText.setText(getString(R.string.history_per_page, pageSize));
                load(true);
            }
            return true;
        });
        m.show();
    }

    // ---- current target progress windows -----------------------------------

    private void renderWindows(HistoryModels.TargetInfo t) {
        // Cleared on every render so that cards from a previous month or tab do not pile up.
        windowsBox.removeAllViews();
        if (t == null || t.windows == null || t.windows.isEmpty()) {
            windowsBox.setVisibility(View.GONE);
            return;
        }
        windowsBox.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        int gap = getResources().getDimensionPixelSize(R.dimen._3sdp);

        for (HistoryModels.TargetWindow w : t.windows) {
            View card = inflater.inflate(R.layout.item_history_window, windowsBox, false);
            // Distribute the windows equally with a small gap between.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            lp.setMarginStart(gap); lp.setMarginEnd(gap);
            card.setLayoutParams(lp);

            TextView label = card.findViewById(R.id.windowLabelId);
            TextView time  = card.findViewById(R.id.windowTimeId);
            ProgressBar bar = card.findViewById(R.id.windowBarId);
            TextView tgt   = card.findViewById(R.id.windowTargetId);

            label.setText(w.current
                    ? getString(R.string.history_window_now, w.startDay, w.endDay)
                    : getString(R.string.history_window_label, w.startDay, w.endDay));
            if (w.current) label.setTextColor(GREEN);
            time.setText(hms(w.seconds));

            // A target of 0 hours or less means there is nothing to measure against, so the bar
            // and the target text are hidden.
            if (t.hours > 0) {
                long need = (long) t.hours * 3600L;
                // For example, a 2-hour target gives need = 7200, and 5400 seconds gives 75; time
                // beyond the target is capped at 100, and the max with 1 guards against division
                // by zero.
                int pct = (int) Math.min(100L, w.seconds * 100L / Math.max(need, 1L));
                bar.setProgress(pct);
                // The tint and target text are set on every card because each card is freshly
                // inflated; the green text color is applied only to cards that met the target.
                bar.setProgressTintList(ColorStateList.valueOf(w.met ? GREEN : BLUE));
                tgt.setText(w.met
                        ? getString(R.string.history_target_met)
                        : getString(R.string.history_target_progress, hm(w.seconds), t.hours));
                if (w.met) tgt.setTextColor(GREEN);
                bar.setVisibility(View.VISIBLE);
                tgt.setVisibility(View.VISIBLE);
            } else {
                bar.setVisibility(View.GONE);
                tgt.setVisibility(View.GONE);
            }
            windowsBox.addView(card);
        }
    }

    // ---- durations ---------------------------------------------------------

    /** "12h 20m" */
    private static String hm(long sec) {
        if (sec < 0) sec = 0;
        // Negative input is treated as zero; 44400 seconds formats as "12h 20m", and leftover
        // seconds are dropped.
        return String.format(Locale.US, "%dh %02dm", sec / 3600, (sec % 3600) / 60);
    }

    /** "HH:MM:SS" */
    private static String hms(long sec) {
        if (sec < 0) sec = 0;
        // For example, 3725 seconds formats as "01:02:05"; the hours field widens past two digits
        // at 100 hours or more.
        return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60);
    }

    private void toast(String s) {
        // Null or empty messages are skipped so that no blank toast appears.
        if (s != null && !s.isEmpty()) Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    // ---- day list adapter --------------------------------------------------

    private static class Holder extends RecyclerView.ViewHolder {
        final TextView text;
        Holder(View v) { super(v); text = v.findViewById(R.id.historyDayTextId); }
    }

    /**
     * Reads the activity's items list directly, so every change to items must be followed by a
     * notify call, as load() does.
     */
    private class Adapter extends RecyclerView.Adapter<Holder> {
        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_history_day, parent, false));
        }
        @Override public void onBindViewHolder(Holder h, int pos) {
            HistoryModels.DayItem it = items.get(pos);
            // Each row shows the day's date with its total live time in HH:MM:SS form.
            h.text.setText(getString(R.string.history_item, it.date, hms(it.seconds)));
        }
        @Override public int getItemCount() { return items.size(); }
    }
}
