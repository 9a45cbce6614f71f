/*
 * Shows top-up history as a vertical list that grows page by page from the history endpoint. The
 * first page is requested in onCreate, and later pages are requested when a downward scroll comes
 * within three rows of the end. The loading and hasMore flags gate load(), so at most one request
 * is in flight and paging stops once the server reports no more. page advances only when a body
 * arrives, so a failed page is asked for again on the next trigger. Rows are appended by Adapter
 * and formatted by Holder using shortDate. The empty text replaces the list only while nothing has
 * been loaded.
 */
package com.calbetro.zagolive.activity.diamond_seller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.TopUpApi;
import com.calbetro.zagolive.utils.Numbers;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Paged top-up history. */
public class Diamond_History_Activity extends AppCompatActivity {

    /**
     * Sent as the page size on every history request.
     */
    private static final int PAGE_SIZE = 20;

    private TopUpApi api;
    private RecyclerView list;
    private TextView empty;

    private final Adapter adapter = new Adapter();
    /**
     * One-based number of the next page to request; it is incremented only after a successful
     * body.
     */
    private int page = 1;
    /**
     * True while a history request is outstanding, so scroll events cannot start a second one.
     */
    private boolean loading;
    /**
     * Copied from each response's hasMore flag. Once it is false, load() and the scroll listener
     * do nothing.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_diamond_history);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        api = ApiClient.get(this).create(TopUpApi.class);
        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());
        empty = findViewById(R.id.emptyTextId);
        list = findViewById(R.id.historyListId);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        list.setLayoutManager(lm);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Upward scrolls and layout passes with dy of 0 never trigger a fetch.
                if (dy <= 0 || loading || !hasMore) return;
                // Prefetch threshold: with 20 rows loaded, the next page is requested once the
                // last visible position reaches 17.
                if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) load();
            }
        });

        load();
    }

    private void load() {
        // Repeats the scroll listener's guard, so the initial call from onCreate obeys the same
        // rule.
        if (loading || !hasMore) return;
        loading = true;
        api.history(page, PAGE_SIZE).enqueue(new Callback<TopUpApi.HistoryResponse>() {
            @Override public void onResponse(Call<TopUpApi.HistoryResponse> call, Response<TopUpApi.HistoryResponse> response) {
                // The flag is cleared before the finishing check, so it is reset on every reply.
                loading = false;
                if (isFinishing()) return;
                if (response.body() == null) {
                    // With rows already shown, a bad reply keeps them. The empty text appears only
                    // when nothing has loaded. page is unchanged, so the same page is retried
                    // later.
                    if (adapter.getItemCount() <= 0) {
                        empty.setVisibility(View.VISIBLE);
                        list.setVisibility(View.GONE);
                    }
                    return;
                }
                TopUpApi.HistoryResponse body = response.body();
                hasMore = body.hasMore;
                page++;
                adapter.add(body.items);
                // Visibility is based on the total after appending, so a first page with no items
                // shows the empty text.
                empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                list.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
            }
            @Override public void onFailure(Call<TopUpApi.HistoryResponse> call, Throwable t) {
                loading = false;
                // A failure behaves like a null body: loaded rows stay, and the empty state is
                // shown only for an empty list.
                if (!isFinishing() && adapter.getItemCount() <= 0) {
                    empty.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                }
            }
        });
    }

    /** UTC ISO timestamp → "dd MMM"; input that can't be parsed is returned as is. */
    private static String shortDate(String iso) {
        // A null or empty timestamp yields an empty label.
        if (iso == null || iso.isEmpty()) return "";
        // Only the first 19 characters, the date and time to the second, are parsed as UTC.
        // Fractional seconds and any zone suffix are ignored.
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date d = in.parse(iso.substring(0, 19));
            // Formats as day and short month name in the default locale and the default time zone.
            return new SimpleDateFormat("dd MMM", Locale.getDefault()).format(d);
        } catch (ParseException | StringIndexOutOfBoundsException e) {
            return iso;
        }
    }

    // ---------------------------------------------------------------- adapter

    private static class Adapter extends RecyclerView.Adapter<Holder> {
        /**
         * Append-only backing list for the rows; it is only ever extended by add().
         */
        private final List<TopUpApi.Item> items = new ArrayList<>();

        void add(List<TopUpApi.Item> more) {
            // A null or empty page adds nothing and sends no change notification.
            if (more == null || more.isEmpty()) return;
            int from = items.size();
            items.addAll(more);
            // Notifies only the new range, so 20 existing rows plus 20 new ones give
            // notifyItemRangeInserted(20, 20).
            notifyItemRangeInserted(from, more.size());
        }

        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recent_recharge, parent, false));
        }

        @Override public void onBindViewHolder(Holder h, int position) { h.bind(items.get(position)); }

        @Override public int getItemCount() { return items.size(); }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        private final TextView date;
        private final TextView seller;
        private final TextView diamonds;
        private final TextView amount;
        private final TextView status;

        Holder(View v) {
            super(v);
            date = v.findViewById(R.id.itemDateTv);
            seller = v.findViewById(R.id.itemUserIdTv);
            diamonds = v.findViewById(R.id.itemDiamondsTv);
            amount = v.findViewById(R.id.itemAmountTv);
            status = v.findViewById(R.id.itemStatusTv);
        }

        void bind(TopUpApi.Item it) {
            date.setText(shortDate(it.at));
            // Falls back to the seller id when the name is null or empty.
            seller.setText(it.sellerName != null && !it.sellerName.isEmpty() ? it.sellerName : it.sellerId);
            diamonds.setText(Numbers.compact(it.diamonds));
            amount.setText(it.currency + " " + NumberFormat.getInstance(Locale.getDefault()).format(it.amount));
            // Every row shows the success label, whatever the item holds.
            status.setText(R.string.success);
        }
    }
}
