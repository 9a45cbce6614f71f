/*
 * Shows the paged messages of one official channel, named by the intent extra, and sends a
 * mark-read request once each time the screen is created. load(true) restarts at page 1 and
 * replaces the rows, while load(false) appends the next page, which the scroll listener asks for
 * as the user nears the end. The page, loading, lastPage and generation fields are shared by the
 * scroll listener, the refresh gesture and the network callbacks. generation lets a fresh load
 * discard replies still in flight from requests started before it.
 */
package com.calbetro.zagolive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.OfficialApi;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.OfficialModels;
import com.calbetro.zagolive.utils.SvgImage;
import com.calbetro.zagolive.utils.TimeAgo;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The message list under one official channel. Opening it marks the channel as read. */
public class OfficialInboxActivity extends AppCompatActivity {

    private static final String EXTRA_CHANNEL = "channel";
    private final MessagesAdapter adapter = new MessagesAdapter();
    private OfficialApi api;
    private String channel;
    /**
     * Page numbers start at 1; the scroll listener raises this before a next-page request, and a
     * failed next-page request lowers it again.
     */
    private int page = 1;
    /**
     * loading keeps the scroll listener from starting a second request while one is out; lastPage
     * stops it once a short page has arrived.
     */
    private boolean loading;
    private boolean lastPage;
    /**
     * Increased by each fresh load, so responses of requests started before it are dropped.
     */
    private int generation;

    private SwipeRefreshLayout refresh;
    private View empty;

    /**
     * The channel extra is required: onCreate closes the screen if it is missing.
     */
    public static void open(Context context, String channel) {
        context.startActivity(new Intent(context, OfficialInboxActivity.class).putExtra(EXTRA_CHANNEL, channel));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_official_inbox);
        // Edge-to-edge drawing lets content run under the system bars, so the root view is padded
        // by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // Passing false asks for light-coloured status bar icons, suited to a dark background
        // behind them.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);

        channel = getIntent().getStringExtra(EXTRA_CHANNEL);
        // Finishing before the API and views are set up means later code can rely on channel being
        // non-null.
        if (channel == null) {
            finish();
            return;
        }
        api = ApiClient.get(this).create(OfficialApi.class);

        ((TextView) findViewById(R.id.officialTitleId)).setText(titleFor(channel));
        findViewById(R.id.officialBackId).setOnClickListener(
                v -> getOnBackPressedDispatcher().onBackPressed());

        refresh = findViewById(R.id.officialRefreshId);
        empty = findViewById(R.id.officialEmptyId);
        RecyclerView list = findViewById(R.id.officialListId);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        list.setLayoutManager(lm);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Load the next page when scrolling down close to the end.
                if (dy <= 0 || loading || lastPage) return;
                // With 30 rows loaded, reaching row index 25 or beyond (30 - 5) requests the next
                // page.
                if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 5) {
                    page++;
                    load(false);
                }
            }
        });
        refresh.setOnRefreshListener(() -> load(true));

        // Calling load directly does not show the spinner, so it is switched on by hand for the
        // first load.
        refresh.setRefreshing(true);
        load(true);
        // Sent alongside the first load; its reply is ignored and does not affect the list.
        markRead();
    }

    /**
     * Any channel other than the two named values gets the system message title.
     */
    private static int titleFor(String channel) {
        if ("ANNOUNCEMENT".equals(channel)) return R.string.official_announcement;
        if ("INCOME".equals(channel)) return R.string.income_reminder;
        return R.string.system_message;
    }

    private void load(boolean fresh) {
        if (fresh) {
            page = 1;
            lastPage = false;
            // A stale next-page reply needs no page rollback, because this fresh load has already
            // reset page to 1.
            generation++;
        }
        final int gen = generation;
        loading = true;
        api.list(channel, page).enqueue(new Callback<OfficialModels.ListResponse>() {
            @Override
            public void onResponse(@NonNull Call<OfficialModels.ListResponse> call,
                                   @NonNull Response<OfficialModels.ListResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                // A reply from a request started before the latest fresh load is dropped without
                // touching any state.
                if (gen != generation) return;
                loading = false;
                refresh.setRefreshing(false);
                OfficialModels.ListResponse body = response.body();
                if (!response.isSuccessful() || body == null || body.messages == null) {
                    // Undoing the increment made by the scroll listener lets the next scroll ask
                    // for the same page again.
                    if (!fresh) page--;
                    empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    return;
                }
                // Clearing only on a fresh load means a refresh replaces the rows while a next
                // page appends to them.
                if (fresh) adapter.items.clear();
                adapter.items.addAll(body.messages);
                adapter.notifyDataSetChanged();
                // Pages are taken to hold 30 rows: a reply with 30 messages leaves more to load,
                // one with 12 marks the end.
                lastPage = body.messages.size() < 30;
                empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(@NonNull Call<OfficialModels.ListResponse> call, @NonNull Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                if (gen != generation) return;
                // A transport failure is handled like an unsuccessful reply: the page number is
                // rolled back for a next-page request.
                if (!fresh) page--;
                loading = false;
                refresh.setRefreshing(false);
                empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void markRead() {
        api.markRead(channel).enqueue(new Callback<ApiModels.SimpleResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiModels.SimpleResponse> call,
                                   @NonNull Response<ApiModels.SimpleResponse> response) {
            }

            @Override
            public void onFailure(@NonNull Call<ApiModels.SimpleResponse> call, @NonNull Throwable t) {
            }
        });
    }

    /**
     * items is filled and cleared directly by the activity, which then calls notifyDataSetChanged
     * itself.
     */
    private static final class MessagesAdapter
            extends RecyclerView.Adapter<MessagesAdapter.Holder> {

        final List<OfficialModels.Message> items = new ArrayList<>();

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_official_message, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            OfficialModels.Message message = items.get(position);
            // A createdAt value that TimeAgo cannot parse leaves the time blank instead of failing
            // the bind.
            Date date = TimeAgo.parse(message.createdAt);
            holder.time.setText(date == null
                    ? ""
                    : new SimpleDateFormat("MM/dd HH:mm", Locale.US).format(date));
            holder.title.setText(message.title);
            // An absent or empty title hides the title view so no blank line is left above the
            // body.
            holder.title.setVisibility(message.title == null || message.title.isEmpty()
                    ? View.GONE
                    : View.VISIBLE);
            holder.body.setText(message.body);

            boolean hasImage = message.imageUrl != null && !message.imageUrl.isEmpty();
            holder.image.setVisibility(hasImage ? View.VISIBLE : View.GONE);
            // Clearing first cancels any image still loading into a recycled row, so it cannot
            // show another message's picture.
            Glide.with(holder.image).clear(holder.image);
            if (hasImage) {
                // SVG addresses go through SvgImage; every other image address is loaded by Glide.
                if (SvgImage.isSvg(message.imageUrl)) {
                    SvgImage.into(holder.image, message.imageUrl, 0);
                } else {
                    Glide.with(holder.image).load(message.imageUrl).into(holder.image);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static final class Holder extends RecyclerView.ViewHolder {
            final TextView time;
            final TextView title;
            final TextView body;
            final ImageView image;

            Holder(@NonNull View view) {
                super(view);
                time = view.findViewById(R.id.officialMsgTimeId);
                title = view.findViewById(R.id.officialMsgTitleId);
                body = view.findViewById(R.id.officialMsgBodyId);
                image = view.findViewById(R.id.officialMsgImageId);
            }
        }
    }
}
