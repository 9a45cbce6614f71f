/*
 * Runs a moderator panel whose powers come from MonitorPowers' cache; onCreate closes at once when
 * none are held. Both tabs share one adapter, whose Row holds either a room block or a found user.
 * selectTab calls reload, which clears the rows and then loads page 1 of blocks or runs a user
 * search. The blocks list pages on scroll using page, total and loading. Every list reply is
 * checked against the latest Call so stale replies are dropped. A user row fetches fresh status
 * and shows a dialog whose ban and unban buttons depend on powers and that status. Each action
 * ends in done(), which toasts and reloads on success.
 */
package com.calbetro.zagolive.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.MonitorApi;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.MonitorPowers;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Moderator panel: the room-block list (remove needs canKickBlock) and user search with a detail
 * dialog (ban needs canBan, unban needs canUnban). The powers are MonitorPowers' cached ones; an
 * account without any closes the panel at once, and the users tab shows only with ban or unban.
 */
public class MonitorPanelActivity extends AppCompatActivity {

    /**
     * Created only after the powers check passes, so it is never built for a screen that is
     * closing.
     */
    private MonitorApi api;
    private ApiModels.MonitorInfo powers;

    private TextView tabBlocks, tabUsers, empty;
    private EditText search;
    private RecyclerView list;
    private final Adapter adapter = new Adapter();

    /** True while the users tab is shown. */
    private boolean usersTab;
    /** Blocks paging: the last page loaded and the server's total. */
    private int page, total;
    /**
     * Set when a blocks page is requested and cleared by that request's reply; it keeps the scroll
     * listener from asking twice.
     */
    private boolean loading;
    /** The latest blocks request; replies to any earlier one are dropped. */
    private Call<ApiModels.MonitorBlockResponse> blocksCall;
    /** The latest users search; replies to any earlier one are dropped. */
    private Call<ApiModels.MonitorSearchResponse> usersCall;

    /** Caches the powers (as Profile_Fragment does) and opens the panel. */
    public static void open(Context context, ApiModels.MonitorInfo info) {
        // The cache is written before the start so onCreate can read the same powers through
        // MonitorPowers.get().
        MonitorPowers.set(info);
        context.startActivity(new Intent(context, MonitorPanelActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_monitor_panel);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        powers = MonitorPowers.get();
        if (powers == null || !powers.any()) {
            finish();
            return;
        }
        api = ApiClient.get(this).create(MonitorApi.class);

        tabBlocks = findViewById(R.id.monitorTabBlocksId);
        tabUsers = findViewById(R.id.monitorTabUsersId);
        search = findViewById(R.id.monitorSearchId);
        empty = findViewById(R.id.monitorEmptyId);
        list = findViewById(R.id.monitorListId);
        ((TextView) findViewById(R.id.monitorPowersId))
                .setText(getString(R.string.monitor_powers, powers.count()));

        LinearLayoutManager lm = new LinearLayoutManager(this);
        list.setLayoutManager(lm);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only the blocks list pages; the next page once the last rows are in view.
                if (dy <= 0 || usersTab || loading || adapter.rows.size() >= total) return;
                // Triggers when one of the last three rows shows: with 20 rows and a total of 45,
                // a last visible position of 17 (20 - 3) loads page + 1.
                if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) loadBlocks(page + 1);
            }
        });

        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());
        findViewById(R.id.monitorSearchBtnId).setOnClickListener(v -> reload());
        tabBlocks.setOnClickListener(v -> selectTab(false));
        tabUsers.setOnClickListener(v -> selectTab(true));
        // Hidden unless the account can ban or unban, because the user dialog offers nothing else.
        tabUsers.setVisibility(powers.canBan || powers.canUnban ? View.VISIBLE : View.GONE);
        selectTab(false);
    }

    private void selectTab(boolean users) {
        usersTab = users;
        tabBlocks.setTypeface(null, users ? Typeface.NORMAL : Typeface.BOLD);
        tabUsers.setTypeface(null, users ? Typeface.BOLD : Typeface.NORMAL);
        // The hint shows which search the box drives.
        search.setHint(users ? R.string.monitor_search_users : R.string.monitor_search_blocks);
        reload();
    }

    private void reload() {
        adapter.rows.clear();
        // The rows are cleared before the fetch, so rows from the other tab or an older query
        // never mix with the new list.
        adapter.notifyDataSetChanged();
        if (usersTab) searchUsers();
        else loadBlocks(1);
    }

    /** A blank box sends no q. */
    private String query() {
        String q = search.getText().toString().trim();
        return q.isEmpty() ? null : q;
    }

    private void loadBlocks(int want) {
        loading = true;
        // query() is read again on each page request, so later pages use whatever the box holds at
        // that moment.
        blocksCall = api.blocks(query(), want);
        blocksCall.enqueue(new Callback<ApiModels.MonitorBlockResponse>() {
            @Override public void onResponse(Call<ApiModels.MonitorBlockResponse> c,
                                             Response<ApiModels.MonitorBlockResponse> r) {
                // A reply to an older request returns before clearing loading, which leaves the
                // flag to the newer request in flight.
                if (c != blocksCall) return;
                loading = false;
                // A reply for the blocks tab is dropped once the users tab is shown.
                if (isFinishing() || usersTab) return;
                if (!r.isSuccessful() || r.body() == null) { showEmpty(); return; }
                // page moves forward only on a successful reply, so a failed page is asked for
                // again on the next scroll.
                page = want;
                total = r.body().total;
                if (r.body().blocks != null) {
                    // Blocks are appended, so each page adds to the rows kept from earlier pages.
                    for (ApiModels.MonitorBlock b : r.body().blocks) adapter.rows.add(Row.of(b));
                }
                adapter.notifyDataSetChanged();
                showEmpty();
            }
            @Override public void onFailure(Call<ApiModels.MonitorBlockResponse> c, Throwable t) {
                if (c != blocksCall) return;
                loading = false;
                if (!isFinishing()) { toast(getString(R.string.no_internet)); showEmpty(); }
            }
        });
    }

    private void searchUsers() {
        String q = query();
        // The search needs something to look for.
        if (q == null) { showEmpty(); return; }
        usersCall = api.search(q);
        usersCall.enqueue(new Callback<ApiModels.MonitorSearchResponse>() {
            @Override public void onResponse(Call<ApiModels.MonitorSearchResponse> c,
                                             Response<ApiModels.MonitorSearchResponse> r) {
                // User search has no paging: a reply replaces all rows, and it is dropped if the
                // user has moved back to the blocks tab.
                if (c != usersCall || isFinishing() || !usersTab) return;
                adapter.rows.clear();
                if (r.isSuccessful() && r.body() != null && r.body().users != null) {
                    for (ApiModels.MonitorUser u : r.body().users) adapter.rows.add(Row.of(u));
                }
                adapter.notifyDataSetChanged();
                showEmpty();
            }
            @Override public void onFailure(Call<ApiModels.MonitorSearchResponse> c, Throwable t) {
                if (!isFinishing()) { toast(getString(R.string.no_internet)); showEmpty(); }
            }
        });
    }

    private void showEmpty() {
        boolean none = adapter.rows.isEmpty();
        empty.setVisibility(none ? View.VISIBLE : View.GONE);
        list.setVisibility(none ? View.GONE : View.VISIBLE);
    }

    // ---------------------------------------------------------------- blocks

    private void confirmRemove(ApiModels.MonitorBlock b) {
        // The removal uses an empty body; on success done() reloads the current list from page 1.
        new AlertDialog.Builder(this)
                .setTitle(R.string.monitor_remove_block)
                .setMessage(getString(R.string.monitor_remove_block_message, b.name))
                .setPositiveButton(R.string.monitor_remove, (d, w) ->
                        api.removeBlock(b.id, new HashMap<>()).enqueue(done(this::reload)))
                .setNegativeButton(R.string.close, null)
                .show();
    }

    // ---------------------------------------------------------------- users

    private void openUser(ApiModels.MonitorUser u) {
        // The detail dialog is built from this fresh status, not from the row's data, so it
        // includes the device bans.
        api.user(u.id).enqueue(new Callback<ApiModels.MonitorUserStatus>() {
            @Override public void onResponse(Call<ApiModels.MonitorUserStatus> c,
                                             Response<ApiModels.MonitorUserStatus> r) {
                if (isFinishing()) return;
                if (!r.isSuccessful() || r.body() == null || r.body().user == null) {
                    toast(getString(R.string.something_went_wrong));
                    return;
                }
                showUser(r.body());
            }
            @Override public void onFailure(Call<ApiModels.MonitorUserStatus> c, Throwable t) {
                if (!isFinishing()) toast(getString(R.string.no_internet));
            }
        });
    }

    private void showUser(ApiModels.MonitorUserStatus s) {
        ApiModels.MonitorUser u = s.user;
        // A missing device-ban list is treated as empty, so the count reads 0 and the unban check
        // rests on the user's status alone.
        List<ApiModels.DeviceBanRow> devices = s.deviceBans != null ? s.deviceBans : new ArrayList<>();
        // The short id is preferred when present, the same choice the row's meta line makes.
        StringBuilder text = new StringBuilder(getString(R.string.id_prefix, u.shortId != null ? u.shortId : u.id));
        text.append('\n').append(getString(R.string.monitor_status, u.status));
        if (u.statusReason != null && !u.statusReason.isEmpty()) text.append(" · ").append(u.statusReason);
        text.append('\n').append(getString(R.string.monitor_device_bans, devices.size()));
        for (ApiModels.DeviceBanRow d : devices) {
            text.append("\n• ").append(d.installId);
            if (d.expiresAt != null) text.append(" · ").append(d.expiresAt);
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(u.name)
                .setMessage(text)
                .setNeutralButton(R.string.close, null);
        // Ban is offered only to holders of canBan and only for a user who is not banned yet.
        if (powers.canBan && !u.isBanned()) {
            dialog.setPositiveButton(R.string.monitor_ban, (d, w) -> askBan(u));
        }
        // Unban also lifts the device bans the detail lists.
        if (powers.canUnban && (u.isBanned() || !devices.isEmpty())) {
            Map<String, Object> body = new HashMap<>();
            // The device flag is true exactly when the dialog listed device bans, so those are
            // lifted along with the account ban.
            body.put("device", !devices.isEmpty());
            dialog.setNegativeButton(R.string.monitor_unban, (d, w) ->
                    api.unban(u.id, body).enqueue(done(this::reload)));
        }
        dialog.show();
    }

    /** Reason and whether the user's devices are banned too. */
    private void askBan(ApiModels.MonitorUser u) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // 16 dp is turned into pixels: at density 2.0 the sides get 32 px and the top gets 16 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);
        EditText reason = new EditText(this);
        reason.setHint(R.string.monitor_ban_reason);
        CheckBox device = new CheckBox(this);
        device.setText(R.string.monitor_ban_device);
        form.addView(reason);
        form.addView(device);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.monitor_ban_title, u.name))
                .setView(form)
                .setPositiveButton(R.string.monitor_ban, (d, w) -> {
                    Map<String, Object> body = new HashMap<>();
                    body.put("reason", reason.getText().toString().trim());
                    body.put("device", device.isChecked());
                    api.ban(u.id, body).enqueue(done(this::reload));
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /** Toasts the server's answer; a success then runs the refresh. */
    private Callback<ApiModels.SimpleResponse> done(Runnable refresh) {
        return new Callback<ApiModels.SimpleResponse>() {
            @Override public void onResponse(Call<ApiModels.SimpleResponse> c, Response<ApiModels.SimpleResponse> r) {
                if (isFinishing()) return;
                // Success needs an HTTP success, a body and its success flag. The server's message
                // wins over the generic text whether or not the action worked.
                boolean ok = r.isSuccessful() && r.body() != null && r.body().success;
                String message = r.body() != null ? r.body().message : null;
                toast(message != null && !message.isEmpty() ? message
                        : getString(ok ? R.string.success : R.string.something_went_wrong));
                // The refresh passed in everywhere is reload, which clears and refetches the tab
                // now shown.
                if (ok) refresh.run();
            }
            @Override public void onFailure(Call<ApiModels.SimpleResponse> c, Throwable t) {
                if (!isFinishing()) toast(getString(R.string.no_internet));
            }
        };
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------- list

    /** One row: a block (room block) or a found user. */
    private static class Row {
        /**
         * Each factory sets exactly one of these; bind tests block first and treats every other
         * row as a user.
         */
        ApiModels.MonitorBlock block;
        ApiModels.MonitorUser user;
        static Row of(ApiModels.MonitorBlock b) { Row r = new Row(); r.block = b; return r; }
        static Row of(ApiModels.MonitorUser u) { Row r = new Row(); r.user = u; return r; }
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        final List<Row> rows = new ArrayList<>();

        /**
         * Both row kinds use one layout; bind fills it differently for each.
         */
        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_monitor_block, parent, false));
        }

        @Override public void onBindViewHolder(Holder h, int position) { h.bind(rows.get(position)); }

        @Override public int getItemCount() { return rows.size(); }
    }

    private class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name, meta, action;

        Holder(View v) {
            super(v);
            avatar = v.findViewById(R.id.monitorRowAvatarId);
            name = v.findViewById(R.id.monitorRowNameId);
            meta = v.findViewById(R.id.monitorRowMetaId);
            action = v.findViewById(R.id.monitorRowActionId);
        }

        void bind(Row row) {
            String avatarUrl;
            if (row.block != null) {
                ApiModels.MonitorBlock b = row.block;
                avatarUrl = b.avatarUrl;
                name.setText(b.name);
                meta.setText(getString(R.string.monitor_block_meta,
                        b.host != null ? b.host.name : "", b.roomKind, b.blockedAt));
                action.setText(R.string.monitor_remove);
                // Without canKickBlock the remove button is hidden, but the row itself still
                // shows.
                action.setVisibility(powers.canKickBlock ? View.VISIBLE : View.GONE);
                action.setOnClickListener(v -> confirmRemove(b));
                // Holders are recycled, so a user row's click listener would otherwise stay on a
                // block row.
                itemView.setOnClickListener(null);
            } else {
                ApiModels.MonitorUser u = row.user;
                avatarUrl = u.avatarUrl;
                name.setText(u.name);
                meta.setText(getString(R.string.monitor_user_meta, u.shortId != null ? u.shortId : u.id, u.status));
                action.setText(R.string.monitor_details);
                action.setVisibility(View.VISIBLE);
                action.setOnClickListener(v -> openUser(u));
                // For users the whole row opens the detail, just as the details button does.
                itemView.setOnClickListener(v -> openUser(u));
            }
            // The sample profile image shows while loading and when the load fails.
            Glide.with(avatar).load(avatarUrl)
                    .placeholder(R.drawable.sample_profile_img).error(R.drawable.sample_profile_img)
                    .into(avatar);
        }
    }
}
