/*
 * Paged list of people, narrowed to those flagged online, with pull-to-refresh and load-more on
 * scroll. onViewCreated wires the adapter, the refresh listener and a scroll listener, and all
 * three call load, which requests one page from PeopleApi.online and either replaces or appends
 * the adapter's rows. The fields page, loading, lastPage, received and generation are shared by
 * the scroll listener, the network callbacks and the post-layout fill check, and together keep one
 * load-more request in flight at a time. Row actions from PersonAdapter are passed to
 * PeopleActions, which reports changes back through adapter::update.
 */
package com.calbetro.zagolive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.PeopleApi;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.people.PeopleActions;
import com.calbetro.zagolive.people.PersonAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Top_Online_Fragment extends Fragment implements PersonAdapter.Listener {

    /**
     * Load-more starts once the last visible row is within this many rows of the end. With 20
     * rows, reaching position 15 (20 - 5) requests the next page.
     */
    private static final int PREFETCH = 5;

    /**
     * One-based page number. It is raised before each load-more and lowered again if that request
     * fails, so the next attempt asks for the same page.
     */
    private int page = 1;
    /**
     * loading blocks overlapping requests from the scroll listener and the fill check, and
     * lastPage stops both once the server has nothing more.
     */
    private boolean loading, lastPage;
    /**
     * Counts every user the server returned, offline ones included, because the online filter is
     * applied after counting; it is compared against body.total.
     */
    private int received;
    /** Bumped by every fresh load so replies to requests made before it are ignored. */
    private int generation;

    private PersonAdapter adapter;
    private SwipeRefreshLayout refresh;
    private RecyclerView list;
    private TextView empty;
    private ProgressBar loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_online, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh = view.findViewById(R.id.onlineRefreshId);
        list = view.findViewById(R.id.onlineListId);
        empty = view.findViewById(R.id.onlineEmptyId);
        loader = view.findViewById(R.id.onlineLoaderId);

        adapter = new PersonAdapter(this, true);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);

        refresh.setOnRefreshListener(() -> load(true));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls can trigger paging, and never while a request is pending
                // or after the last page.
                if (dy <= 0 || loading || lastPage) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                // adapter.size() counts only the filtered online rows, so the threshold follows
                // what is actually shown.
                if (lm.findLastVisibleItemPosition() >= adapter.size() - PREFETCH) {
                    page++;
                    load(false);
                }
            }
        });

        load(true);
    }

    /**
     * On first display the adapter is still empty here, so this does not duplicate the load
     * started in onViewCreated.
     */
    @Override public void onResume() {
        super.onResume();
        if (adapter != null && !adapter.isEmpty()) load(true);  // reload when returning to an already filled list
    }

    private void load(boolean fresh) {
        if (!isAdded()) return;
        // A fresh load resets paging and bumps generation, so a load-more reply still in flight is
        // discarded when it arrives.
        if (fresh) { page = 1; lastPage = false; received = 0; generation++; }
        final int gen = generation;
        loading = true;
        // The full-screen loader is shown only for an empty list; otherwise the swipe indicator
        // alone shows progress.
        if (fresh && adapter.isEmpty()) loader.setVisibility(View.VISIBLE);

        ApiClient.get(requireContext()).create(PeopleApi.class).online(page, null)
                .enqueue(new Callback<ApiModels.PeopleResponse>() {
                    @Override public void onResponse(Call<ApiModels.PeopleResponse> c, Response<ApiModels.PeopleResponse> res) {
                        // Replies are ignored once the fragment is detached or a newer fresh load
                        // has started.
                        if (!isAdded() || gen != generation) return;
                        finish();
                        ApiModels.PeopleResponse body = res.body();
                        // A failed load-more rolls page back. A failed refresh keeps whatever rows
                        // were already shown.
                        if (!res.isSuccessful() || body == null || body.users == null) { if (!fresh) page--; showEmpty(adapter.isEmpty()); return; }
                        // keep only people who are online
                        List<ApiModels.Person> onlineOnly = new ArrayList<>();
                        for (ApiModels.Person p : body.users) if (p.isOnline) onlineOnly.add(p);
                        if (fresh) adapter.set(onlineOnly); else adapter.add(onlineOnly);
                        received += body.users.size();
                        // Paging ends on an empty page or once the running count reaches total. If
                        // pages held 20 users and total were 45, received reaches 45 after page 3
                        // and paging stops.
                        lastPage = body.users.isEmpty() || received >= body.total;
                        showEmpty(adapter.isEmpty());
                        // When filtering leaves too few rows to fill the screen, no scroll can
                        // happen, so after layout the next page is requested while the list still
                        // cannot scroll down.
                        if (!lastPage) list.post(() -> {
                            if (isAdded() && !loading && !lastPage && !list.canScrollVertically(1)) { page++; load(false); }
                        });
                    }
                    @Override public void onFailure(Call<ApiModels.PeopleResponse> c, Throwable t) {
                        if (!isAdded() || gen != generation) return;
                        if (!fresh) page--;
                        finish();
                        showEmpty(adapter.isEmpty());
                    }
                });
    }

    /**
     * Clears the pending flag and both progress indicators; each callback calls it before updating
     * the list.
     */
    private void finish() { loading = false; loader.setVisibility(View.GONE); refresh.setRefreshing(false); }
    /**
     * Shows either the empty-state text or the list, never both.
     */
    private void showEmpty(boolean show) { empty.setVisibility(show ? View.VISIBLE : View.GONE); list.setVisibility(show ? View.GONE : View.VISIBLE); }

    @Override public void onPersonClick(ApiModels.Person p) { PeopleActions.open(requireContext(), p); }
    /**
     * PeopleActions gets adapter::update so the row can be redrawn after a friend or decline
     * action.
     */
    @Override public void onFriendClick(ApiModels.Person p) { PeopleActions.friend(requireActivity(), p, adapter::update); }
    @Override public void onChatClick(ApiModels.Person p) { PeopleActions.chat(requireContext(), p); }
    @Override public void onDeclineClick(ApiModels.Person p) { PeopleActions.decline(requireActivity(), p, adapter::update); }
}
