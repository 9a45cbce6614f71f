/*
 * A paginated two-column grid of rooms, where the "type" argument selects both the server filter
 * and the empty-state text. onViewCreated loads page 1; scrolling near the end appends the next
 * page; pull-to-refresh, onResume and a successful end-room call reload page 1. While the fragment
 * is resumed, a main-thread handler ticks every 12 seconds to refresh room counts, or to reload
 * page 1 on the PK tab. The fields page, loading and lastPage are shared by every caller of
 * load(), which lets one request run at a time. The PK tab drops rooms not in battle on the client
 * and keeps fetching pages until the grid has enough to scroll.
 */
package com.calbetro.zagolive.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.LiveStreaming;
import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.adaptar.RoomCardAdapter;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.RoomApi;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.room.RoomConfirmDialog;
import com.calbetro.zagolive.room.RoomRepository;
import com.calbetro.zagolive.utils.MonitorPowers;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One paginated room list, reused by All / Live / Voice / Following / PK tab.
 * Arg "type" selects the filter. Infinite scroll + pull to refresh + empty state.
 */
public class RoomListFragment extends Fragment {

    /**
     * Key read in onViewCreated; subclasses such as PK_Battle_Fragment set it through argsFor in
     * their constructors.
     */
    private static final String ARG_TYPE = "type";
    /**
     * Also marks the end: a page with fewer than 20 rooms is treated as the last one.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * With 40 items loaded, the next page is requested once the last visible position reaches 36.
     */
    private static final int PREFETCH = 4; // load next page when this many items from the end

    public static Bundle argsFor(String type) {
        Bundle b = new Bundle();
        b.putString(ARG_TYPE, type);
        return b;
    }

    /**
     * Stays "ALL" when there are no arguments; Bundle.getString with a default also keeps it
     * non-null.
     */
    private String type = "ALL";
    private RoomRepository repo;
    private RoomCardAdapter adapter;
    private SwipeRefreshLayout refresh;
    private View empty;
    private ShimmerFrameLayout shimmer;
    private long shimmerStartedAt = System.currentTimeMillis();
    /**
     * A fast response still shows the shimmer this long: a reply after 200 ms hides it 400 ms
     * later.
     */
    private static final long MIN_SHIMMER_MS = 600;

    /**
     * page is the last page loaded successfully; loading marks a request in flight; lastPage stops
     * further appends.
     */
    private int page = 1;
    private boolean loading, lastPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_room_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (getArguments() != null) type = getArguments().getString(ARG_TYPE, "ALL");
        repo = new RoomRepository(requireContext());

        RecyclerView list = view.findViewById(R.id.roomListId);
        refresh = view.findViewById(R.id.roomRefreshId);
        empty = view.findViewById(R.id.roomEmptyId);
        shimmer = view.findViewById(R.id.roomShimmerId);
        shimmer.startShimmer();
        shimmerStartedAt = System.currentTimeMillis();
        // Runs after type and empty are set, since it reads both.
        bindEmptyState();

        adapter = new RoomCardAdapter(new RoomCardAdapter.OnRoomClick() {
            @Override public void onRoomClick(RoomModels.RoomListItem room) { openRoom(room); }
            @Override public void onRoomLongClick(RoomModels.RoomListItem room) { confirmEndRoom(room); }
        });

        // Load the monitor power list so long-pressing a room can offer
        // "End live" to monitors allowed to do so.
        MonitorPowers.ensureLoaded(requireContext(), null);

        GridLayoutManager lm = new GridLayoutManager(requireContext(), 2);
        list.setLayoutManager(lm);
        list.setAdapter(adapter);
        list.setItemAnimator(null);
        final int gap = getResources().getDimensionPixelSize(R.dimen._5sdp);
        final int vGap = getResources().getDimensionPixelSize(R.dimen._4sdp);
        list.addItemDecoration(new androidx.recyclerview.widget.RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@androidx.annotation.NonNull android.graphics.Rect outRect,
                                       @androidx.annotation.NonNull View view,
                                       @androidx.annotation.NonNull androidx.recyclerview.widget.RecyclerView parent,
                                       @androidx.annotation.NonNull androidx.recyclerview.widget.RecyclerView.State state) {
                // Even positions form the left column and get the gap on their right; odd ones get
                // it on their left, e.g. position 3 gets left = gap, right = 0. Views with no
                // adapter position keep zero offsets.
                int pos = parent.getChildAdapterPosition(view);
                if (pos == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return;
                boolean leftCol = (pos % 2) == 0;
                outRect.top = vGap;
                outRect.bottom = vGap;
                outRect.left = leftCol ? 0 : gap;
                outRect.right = leftCol ? gap : 0;
            }
        });

        // Infinite scroll
        list.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override public void onScrolled(androidx.recyclerview.widget.RecyclerView rv, int dx, int dy) {
                // Only downward scrolling can trigger a fetch.
                if (dy <= 0) return;
                int last = lm.findLastVisibleItemPosition();
                // Repeated scroll events are harmless because load(false) returns while a request
                // is running or after the last page.
                if (last >= adapter.getItemCount() - PREFETCH) load(false);
            }
        });

        // A pull restarts at page 1, replacing the list.
        refresh.setOnRefreshListener(() -> load(true));
        load(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh on return so new or ended rooms show without a manual pull.
        // Only lists that already hold data reload; the PK tab always reloads.
        if (adapter != null && (!adapter.isEmpty() || pkOnly())) load(true);
        // Removing first keeps a single pending tick across repeated resumes.
        poll.removeCallbacks(countPoller);
        poll.postDelayed(countPoller, COUNT_POLL_MS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // No ticks run while the fragment is not resumed.
        poll.removeCallbacks(countPoller);
    }

    private static final long COUNT_POLL_MS = 12000;
    /**
     * Bound to the main looper, so ticks run on the UI thread and can touch views.
     */
    private final Handler poll = new Handler(Looper.getMainLooper());
    private final Runnable countPoller = new Runnable() {
        @Override public void run() {
            // Returning here does not reschedule, so polling stops until the next onResume; the
            // same holds below when a non-PK list is empty.
            if (!isAdded() || adapter == null) return;
            // The PK tab reloads its first page on every tick, so battles that
            // start mid-session show up even when the tab loaded empty.
            if (pkOnly()) {
                if (!loading) load(true);
                poll.postDelayed(this, COUNT_POLL_MS);
                return;
            }
            if (adapter.isEmpty()) return;
            // Only page 1 is refetched, and its rooms go to updateCounts rather than replace, so
            // page and lastPage stay as they were; errors are ignored and the next tick tries
            // again.
            repo.list(type, 1, PAGE_SIZE, new RoomRepository.Result<RoomModels.RoomListResponse>() {
                @Override public void onSuccess(RoomModels.RoomListResponse data) {
                    if (isAdded() && adapter != null) adapter.updateCounts(data.rooms);
                }
                @Override public void onError(String message) { /* silent */ }
            });
            // Rescheduled right away, without waiting for the asynchronous request to finish.
            poll.postDelayed(this, COUNT_POLL_MS);
        }
    };

    private void load(boolean firstPage) {
        // A request made while another is in flight is dropped, not queued, including a
        // pull-to-refresh during an append.
        if (loading) return;
        if (!firstPage && lastPage) return;
        loading = true;
        // After page 3 has loaded, an append asks for page 4.
        final int requestedPage = firstPage ? 1 : page + 1;
        repo.list(type, requestedPage, PAGE_SIZE, new RoomRepository.Result<RoomModels.RoomListResponse>() {
            @Override public void onSuccess(RoomModels.RoomListResponse data) {
                // Cleared before the isAdded check so a callback after detach cannot leave loading
                // stuck true.
                loading = false;
                if (!isAdded()) return;
                refresh.setRefreshing(false);
                hideShimmer();
                // page advances only on success, so after a failure the next scroll asks for the
                // same page again.
                page = requestedPage;
                // Measured before the PK filter: 20 rooms of which 5 are in battle still count as
                // a full page.
                lastPage = data.rooms == null || data.rooms.size() < PAGE_SIZE;
                // The PK tab never renders a room that isn't in battle.
                if (pkOnly() && data.rooms != null) {
                    // Filters in place, removing from data.rooms itself before it reaches the
                    // adapter.
                    java.util.Iterator<RoomModels.RoomListItem> it = data.rooms.iterator();
                    while (it.hasNext()) if (!it.next().inPk) it.remove();
                }
                if (firstPage) adapter.replace(data.rooms);
                else adapter.append(data.rooms);
                showEmptyAfterShimmer();
                // A filtered PK page may add too few rooms to scroll, so keep loading until it can.
                if (pkOnly() && !lastPage && (data.rooms.isEmpty() || adapter.getItemCount() < PAGE_SIZE)) load(false);
            }
            @Override public void onError(String message) {
                loading = false;
                if (!isAdded()) return;
                refresh.setRefreshing(false);
                hideShimmer();
                // An error toasts only when nothing is shown; with rooms on screen it just stops
                // the spinner.
                if (adapter.isEmpty()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void hideShimmer() {
        // Once hidden, later loads skip it instead of posting again.
        if (shimmer == null || shimmer.getVisibility() == View.GONE) return;
        long elapsed = System.currentTimeMillis() - shimmerStartedAt;
        long remaining = Math.max(0, MIN_SHIMMER_MS - elapsed);
        shimmer.postDelayed(() -> {
            if (!isAdded()) return;
            shimmer.stopShimmer();
            shimmer.setVisibility(View.GONE);
        }, remaining);
    }

    private void showEmptyAfterShimmer() {
        long elapsed = System.currentTimeMillis() - shimmerStartedAt;
        long remaining = Math.max(0, MIN_SHIMMER_MS - elapsed);
        // Visibility follows the adapter as it is when the delay ends, not when this was posted.
        empty.postDelayed(() -> {
            if (!isAdded()) return;
            empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }, remaining);
    }

    /** True for the PK-battle tab, whose list must only ever show rooms in a session. */
    private boolean pkOnly() {
        return "PK".equals(type);
    }

    /** Per-tab empty copy so each empty tab reads as a real state, not a broken page. */
    private void bindEmptyState() {
        int title, sub;
        // "ALL" and any unrecognized type use the default text; only VOICE gets the party icon
        // below.
        switch (type) {
            case "LIVE":      title = R.string.no_rooms_live;      sub = R.string.no_rooms_live_sub; break;
            case "VOICE":     title = R.string.no_rooms_voice;     sub = R.string.no_rooms_voice_sub; break;
            case "PK":        title = R.string.no_rooms_pk;        sub = R.string.no_rooms_pk_sub; break;
            case "FOLLOWING": title = R.string.no_rooms_following; sub = R.string.no_rooms_following_sub; break;
            default:          title = R.string.no_rooms_all;       sub = R.string.no_rooms_all_sub; break;
        }
        ((TextView) empty.findViewById(R.id.emptyTitleId)).setText(title);
        ((TextView) empty.findViewById(R.id.emptySubtitleId)).setText(sub);
        ((android.widget.ImageView) empty.findViewById(R.id.emptyIconId))
                .setImageResource("VOICE".equals(type)
                        ? R.drawable.ic_empty_party
                        : R.drawable.ic_empty_state);
    }

    // ── Monitor controls ------------------------------------------------

    /** Long-press: end this room. Only offered to monitors with that power. */
    private void confirmEndRoom(RoomModels.RoomListItem room) {
        // Returns with no message when the monitor lacks the power.
        if (!MonitorPowers.canEndRoom()) return;
        new RoomConfirmDialog(requireActivity())
                .avatar(room.coverUrl)
                .title(getString(R.string.monitor_end_title))
                .message(getString(R.string.monitor_end_message, room.name))
                .buttons(getString(R.string.monitor_end_yes), getString(R.string.cancel))
                .onConfirm(() -> endRoom(room))
                .show();
    }

    /**
     * Success reloads page 1, but that reload is dropped if another load is already running.
     */
    private void endRoom(RoomModels.RoomListItem room) {
        Map<String, Object> body = new HashMap<>();
        body.put("reason", "Ended by monitor");
        ApiClient.get(requireContext()).create(RoomApi.class)
                .end(room.id, body)
                .enqueue(new Callback<ApiModels.SimpleResponse>() {
                    @Override public void onResponse(Call<ApiModels.SimpleResponse> c,
                                                     Response<ApiModels.SimpleResponse> res) {
                        if (!isAdded()) return;
                        // Only the HTTP status decides success; the response body is not read.
                        if (res.isSuccessful()) {
                            toast(getString(R.string.monitor_end_done));
                            // Reload so the ended room drops off the list.
                            load(true);
                        } else {
                            toast(getString(R.string.monitor_end_failed));
                        }
                    }
                    @Override public void onFailure(Call<ApiModels.SimpleResponse> c, Throwable t) {
                        if (isAdded()) toast(getString(R.string.monitor_end_failed));
                    }
                });
    }

    private void toast(String s) {
        // Shared by the network callbacks, which may finish after the fragment is detached.
        if (isAdded()) Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show();
    }

    private void openRoom(RoomModels.RoomListItem room) {
        // Any type other than "LIVE", including null, opens the voice room screen.
        if ("LIVE".equals(room.type)) LiveStreaming.open(requireContext(), room.id);
        else Voice_room_Activity.open(requireContext(), room.id);
    }
}
