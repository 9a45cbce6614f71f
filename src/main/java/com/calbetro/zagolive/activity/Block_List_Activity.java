/*
 * Shows users blocked in live rooms and in chat as one searchable list. load() asks RoomRepository
 * and ChatRepository separately, and each reply goes through merge(), which joins users by id into
 * blocked and marks each entry live, chat or both. applyFilter() rebuilds shown from blocked using
 * the current search words, and the adapter renders only shown. An unblock calls each source where
 * the user is blocked, waits for every reply, then reloads both lists from scratch.
 */
package com.calbetro.zagolive.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.calbetro.zagolive.network.ChatRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.room.RoomConfirmDialog;
import com.calbetro.zagolive.room.RoomRepository;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Block_List_Activity extends AppCompatActivity {

    private RoomRepository repo;
    private ChatRepository chatRepo;
    /**
     * Every merged entry, one per non-null user id, across both sources.
     */
    private final List<Entry> blocked = new ArrayList<>();
    /**
     * The filtered subset of blocked that the adapter renders; applyFilter is its only filler.
     */
    private final List<Entry> shown = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    /**
     * True while an unblock is in flight; new unblock confirmations are ignored until every reply
     * has arrived.
     */
    private boolean busy;

    private RecyclerView list;
    private View empty, searchArea, searchClear;
    private TextView title, emptyText;
    private EditText searchBox;
    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_block_list);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        repo = new RoomRepository(this);
        chatRepo = new ChatRepository(this);

        list = findViewById(R.id.blockListRecyclerId);
        empty = findViewById(R.id.blockEmptyId);
        title = findViewById(R.id.blockTitleId);
        searchArea = findViewById(R.id.blockSearchAreaId);
        searchBox = findViewById(R.id.blockSearchId);
        searchClear = findViewById(R.id.blockSearchClearId);
        emptyText = findViewById(R.id.blockEmptyTextId);

        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each edit re-filters at once; the clear button shows only while there is text.
            @Override public void afterTextChanged(Editable s) {
                query = s.toString();
                searchClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                applyFilter();
            }
        });
        // Setting empty text fires afterTextChanged, which resets the query and re-filters.
        searchClear.setOnClickListener(v -> searchBox.setText(""));

        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        findViewById(R.id.blockBackId).setOnClickListener(v -> finish());

        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when something is already listed; an empty list is not fetched again on
        // return to this screen.
        if (!blocked.isEmpty()) reload();
    }

    /**
     * The two requests are independent, so merge order follows arrival order. An error from one
     * source only shows a toast, and the other source can still fill the list.
     */
    private void load() {
        repo.blockedUsers(new RoomRepository.Result<RoomModels.BlockListResponse>() {
            @Override public void onSuccess(RoomModels.BlockListResponse data) { merge(data, false); }
            @Override public void onError(String error) { if (!isFinishing()) toast(error); }
        });
        chatRepo.blockedUsers(new ChatRepository.Result<RoomModels.BlockListResponse>() {
            @Override public void onSuccess(RoomModels.BlockListResponse data) { merge(data, true); }
            @Override public void onError(String error) { if (!isFinishing()) toast(error); }
        });
    }

    /**
     * Example: the live list has id "a"; the chat list has "a" and "b". The result is two entries:
     * a (live and chat) and b (chat). A user with a null id never matches an existing entry, so
     * each such user becomes a separate row. Every entry created here gets at least one of the
     * live or chat flags.
     */
    private void merge(RoomModels.BlockListResponse data, boolean fromChat) {
        if (isFinishing()) return;
        if (data != null && data.blocked != null) {
            for (RoomModels.BlockedUser u : data.blocked) {
                Entry existing = null;
                for (Entry e : blocked) {
                    if (e.user.id != null && e.user.id.equals(u.id)) { existing = e; break; }
                }
                if (existing == null) {
                    existing = new Entry(u);
                    blocked.add(existing);
                }
                if (fromChat) existing.chat = true;
                else existing.live = true;
            }
        }
        // The search bar is hidden while nothing is blocked. The title appends " · " and the count
        // only when the list is non-empty.
        searchArea.setVisibility(blocked.isEmpty() ? View.GONE : View.VISIBLE);
        applyFilter();
        title.setText(blocked.isEmpty()
                ? getString(R.string.block_list)
                : getString(R.string.block_list) + " · " + blocked.size());
    }

    /**
     * The query is trimmed, lowercased and split on whitespace. An empty query yields a single
     * empty word, which matches every entry because matches skips empty words.
     */
    private void applyFilter() {
        shown.clear();
        String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        for (Entry e : blocked) {
            if (matches(e.user, words)) shown.add(e);
        }
        adapter.notifyDataSetChanged();
        boolean nothing = shown.isEmpty();
        boolean searching = !query.trim().isEmpty();
        // The no-match text, with the query, is shown only when the search has hidden existing
        // entries; otherwise the plain no-blocked-users text is shown.
        emptyText.setText(searching && !blocked.isEmpty()
                ? getString(R.string.no_blocked_match, query.trim())
                : getString(R.string.no_blocked_users));
        showEmpty(nothing);
    }

    /**
     * Every word must be a substring of name, id and shortId joined by spaces, compared in
     * lowercase with Locale.ROOT. For example, "ali 12" matches name "Alice" with id "x123". Words
     * hold no whitespace, so a match cannot span two fields.
     */
    private static boolean matches(RoomModels.BlockedUser u, String[] words) {
        String hay = (u.name == null ? "" : u.name) + " "
                + (u.id == null ? "" : u.id) + " "
                + (u.shortId == null ? "" : u.shortId);
        hay = hay.toLowerCase(Locale.ROOT);
        for (String w : words) {
            if (w.isEmpty()) continue;
            if (!hay.contains(w)) return false;
        }
        return true;
    }

    /**
     * Both lists are emptied and the adapter notified before loading, so stale rows vanish and the
     * live and chat flags are rebuilt fresh.
     */
    private void reload() {
        blocked.clear();
        shown.clear();
        adapter.notifyDataSetChanged();
        load();
    }

    private void showEmpty(boolean isEmpty) {
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        // When the filter hides every entry of a non-empty list, the search area is forced visible
        // so the query can still be edited.
        if (isEmpty && !blocked.isEmpty()) searchArea.setVisibility(View.VISIBLE);
    }

    private void confirmUnblock(Entry entry) {
        if (busy) return;
        new RoomConfirmDialog(this)
                .avatar(entry.user.avatarUrl)
                .title(getString(R.string.unblock_title))
                .message(getString(R.string.unblock_message, entry.user.name))
                .buttons(getString(R.string.unblock), getString(R.string.close))
                .onConfirm(() -> unblock(entry))
                .show();
    }

    /**
     * Sets busy before the count is known, and clears it on every exit path, including the early
     * return.
     */
    private void unblock(Entry entry) {
        busy = true;
        // pending holds how many replies to wait for, 1 or 2; single-element arrays let the
        // callbacks change it and failed.
        int[] pending = {(entry.live ? 1 : 0) + (entry.chat ? 1 : 0)};
        boolean[] failed = {false};
        if (pending[0] == 0) { busy = false; return; }

        // Each reply counts down, and only the last one continues. With both flags set: the first
        // reply leaves 1 and returns; the second reaches 0, clears busy, shows the success toast
        // only if neither call failed, and reloads. The reload also runs after a failure, so the
        // list matches the server again.
        Runnable done = () -> {
            pending[0]--;
            if (pending[0] > 0) return;
            busy = false;
            if (isFinishing()) return;
            if (!failed[0]) toast(getString(R.string.user_unblocked, entry.user.name));
            reload();
        };

        if (entry.live) {
            repo.setBlocked(entry.user.id, false, new RoomRepository.Result<RoomModels.SetBlockedResponse>() {
                @Override public void onSuccess(RoomModels.SetBlockedResponse data) { done.run(); }
                // An error still counts down, so busy is released even when a call fails.
                @Override public void onError(String error) { failed[0] = true; toast(error); done.run(); }
            });
        }
        if (entry.chat) {
            chatRepo.unblock(entry.user.id, new ChatRepository.Result<ApiModels.BlockResponse>() {
                @Override public void onSuccess(ApiModels.BlockResponse r) { done.run(); }
                @Override public void onError(String error) { failed[0] = true; toast(error); done.run(); }
            });
        }
    }

    /**
     * Reads UTC timestamps with or without milliseconds and formats them in the device's default
     * time zone. Null or empty input gives "", and text matching neither pattern is returned
     * unchanged.
     */
    private String prettyTime(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
                in.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = in.parse(iso);
                if (d != null) return new SimpleDateFormat("dd MMM yyyy hh:mma", Locale.US).format(d);
            } catch (ParseException ignored) {
            }
        }
        return iso;
    }

    private void toast(String message) {
        if (message != null && !message.isEmpty())
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A list row: the user, plus which sources reported the block (live from RoomRepository, chat
     * from ChatRepository).
     */
    private static class Entry {
        final RoomModels.BlockedUser user;
        boolean live;
        boolean chat;
        Entry(RoomModels.BlockedUser user) { this.user = user; }
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_blocked_user, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Positions index into shown, the filtered list, not blocked.
            holder.bind(shown.get(position));
        }

        @Override
        public int getItemCount() { return shown.size(); }
    }

    private class Holder extends RecyclerView.ViewHolder {
        final CircleImageView avatar;
        final TextView name, idText, atText, kind;
        final View unblockButton;

        Holder(View v) {
            super(v);
            avatar = v.findViewById(R.id.blockedAvatarId);
            name = v.findViewById(R.id.blockedNameId);
            idText = v.findViewById(R.id.blockedIdId);
            atText = v.findViewById(R.id.blockedAtId);
            kind = v.findViewById(R.id.blockedKindId);
            unblockButton = v.findViewById(R.id.blockedUnblockId);
        }

        void bind(Entry entry) {
            RoomModels.BlockedUser u = entry.user;
            name.setText(u.name);
            idText.setText(getString(R.string.id_prefix, u.shownId()));
            atText.setText(getString(R.string.blocked_at, prettyTime(u.blockedAt)));
            // Both flags give the "both" label, chat alone gives chat, and otherwise the label is
            // live.
            kind.setText(entry.chat && entry.live ? R.string.blocked_in_both
                    : entry.chat ? R.string.blocked_in_chat : R.string.blocked_in_live);

            Glide.with(avatar)
                    .load(u.avatarUrl)
                    .placeholder(R.drawable.sample_profile_img)
                    .error(R.drawable.sample_profile_img)
                    .into(avatar);

            // The listener is rebound on every bind so a recycled holder acts on its current
            // entry.
            unblockButton.setOnClickListener(v -> confirmUnblock(entry));
        }
    }
}
