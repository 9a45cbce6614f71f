/*
 * Shows one paged list of people for a user, choosing the server endpoint by tab: followers,
 * following, friends, visitors or incoming friend requests. On another user's page only the
 * followers and following tabs are allowed, and the friends and requests endpoints are called
 * without a user id. load(true) restarts at page 1 and replaces the rows, load(false) appends the
 * next page as scrolling nears the end, and a generation counter drops replies from requests that
 * a fresh load has superseded. Row buttons pass the person to PeopleActions, and the person it
 * returns is written back into the adapter.
 */
package com.calbetro.zagolive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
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
import com.calbetro.zagolive.network.PeopleApi;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.people.PeopleActions;
import com.calbetro.zagolive.people.PeopleRowAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Paged lists for followers, people you follow, friends, visitors and friend requests. */
public class PeopleActivity extends AppCompatActivity implements PeopleRowAdapter.Listener {

    public static final int TAB_FOLLOWERS = 0;
    public static final int TAB_FOLLOWING = 1;
    public static final int TAB_FRIENDS = 2;
    // Incoming friend requests are reached from the friends tab of your own profile.
    public static final int TAB_REQUESTS = 3;
    public static final int TAB_VISITORS = 4;

    private static final String EXTRA_USER = "user_id";
    private static final String EXTRA_TAB = "tab";
    private static final String EXTRA_MINE = "mine";

    /**
     * The next page is requested once the last visible row is within this many rows of the end.
     */
    private static final int PREFETCH = 5;

    private String userId;
    private int tab;
    /** Whether this is your own list. */
    private boolean mine;
    /**
     * Page numbers start at 1; raised before a next-page request and lowered again if that request
     * fails.
     */
    private int page = 1;
    private boolean loading;
    private boolean lastPage;
    /** Raised by each fresh load, so replies from older requests are ignored. */
    private int generation;
    /** Refresh the list when coming back, e.g. after answering friend requests. */
    private boolean reloadOnResume;

    private PeopleRowAdapter adapter;

    private TextView title;
    private SwipeRefreshLayout refresh;
    private RecyclerView list;
    private TextView empty;
    private ProgressBar loader;

    /**
     * The tab and mine values are passed through unchecked; onCreate moves a disallowed tab back
     * to followers.
     */
    public static void open(Context context, String userId, int tab, boolean mine) {
        context.startActivity(new Intent(context, PeopleActivity.class)
                .putExtra(EXTRA_USER, userId)
                .putExtra(EXTRA_TAB, tab)
                .putExtra(EXTRA_MINE, mine));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_people);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        userId = getIntent().getStringExtra(EXTRA_USER);
        tab = getIntent().getIntExtra(EXTRA_TAB, TAB_FOLLOWERS);
        mine = getIntent().getBooleanExtra(EXTRA_MINE, false);
        // Without a user id no list can be requested, so the screen closes before any view is set
        // up.
        if (userId == null) {
            finish();
            return;
        }

        findViewById(R.id.peopleBackId).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        title = findViewById(R.id.peopleTitleId);
        refresh = findViewById(R.id.peopleRefreshId);
        list = findViewById(R.id.peopleListId);
        empty = findViewById(R.id.peopleEmptyId);
        loader = findViewById(R.id.peopleLoaderId);

        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);

        // Only followers and following are shown for another user's page.
        if (!mine && (tab == TAB_FRIENDS || tab == TAB_REQUESTS || tab == TAB_VISITORS)) {
            tab = TAB_FOLLOWERS;
        }

        title.setText(titleFor(tab));

        // Requests are only reachable from your own friends list.
        View requestsLink = findViewById(R.id.peopleRequestsLinkId);
        requestsLink.setVisibility(mine && tab == TAB_FRIENDS ? View.VISIBLE : View.GONE);
        // Set before opening the requests screen so that, on return, onResume reloads the friends
        // list with any accepted requests.
        requestsLink.setOnClickListener(v -> {
            reloadOnResume = true;
            open(this, userId, TAB_REQUESTS, true);
        });

        adapter = new PeopleRowAdapter(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        ((EditText) findViewById(R.id.peopleSearchId)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Searching only narrows rows already loaded; it sends no request to the server.
            public void afterTextChanged(Editable s) {
                // Filter the rows already loaded.
                adapter.filter(s.toString());
                // While a load is in progress the empty state is left for the reply to decide.
                if (!loading) showEmpty(adapter.isEmpty());
            }
        });

        refresh.setOnRefreshListener(() -> load(true));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (dy <= 0 || loading || lastPage) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                // With 20 rows loaded, reaching row index 15 or beyond (20 - 5) requests the next
                // page.
                if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - PREFETCH) {
                    page++;
                    load(false);
                }
            }
        });

        load(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before loading so a later resume does not reload again without
        // reason.
        if (reloadOnResume) {
            reloadOnResume = false;
            load(true);
        }
    }

    /**
     * Any tab value not listed, including followers, gets the followers title.
     */
    private int titleFor(int tab) {
        if (tab == TAB_FOLLOWING) return R.string.following;
        if (tab == TAB_FRIENDS) return R.string.friend_friends;
        if (tab == TAB_REQUESTS) return R.string.people_friend_request;
        if (tab == TAB_VISITORS) return R.string.visitor;
        return R.string.followers;
    }

    private void load(boolean fresh) {
        // Guards the onResume and refresh paths from starting a request after the screen is
        // closing.
        if (isFinishing() || isDestroyed()) return;
        if (fresh) {
            page = 1;
            lastPage = false;
            // A stale next-page reply needs no page rollback, because this fresh load has already
            // reset page to 1.
            generation++;
        }
        final int gen = generation;
        loading = true;
        // The centre loader appears only on a fresh load with no rows showing; a pull-to-refresh
        // over existing rows shows only the swipe spinner.
        if (fresh && adapter.isEmpty()) loader.setVisibility(View.VISIBLE);

        PeopleApi api = ApiClient.get(this).create(PeopleApi.class);
        Call<ApiModels.PeopleResponse> call;
        if (tab == TAB_FOLLOWING) call = api.following(userId, page);
        else if (tab == TAB_REQUESTS) call = api.friendRequests(page);
        else if (tab == TAB_VISITORS) call = api.visitors(userId, page);
        else if (tab == TAB_FRIENDS) call = api.friends(page);
        else call = api.followers(userId, page);

        call.enqueue(new Callback<ApiModels.PeopleResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiModels.PeopleResponse> c,
                                   @NonNull Response<ApiModels.PeopleResponse> res) {
                // Replies arriving after the screen closes, or from requests older than the latest
                // fresh load, change nothing.
                if (isFinishing() || isDestroyed() || gen != generation) return;
                done();
                ApiModels.PeopleResponse body = res.body();
                if (!res.isSuccessful() || body == null || body.users == null) {
                    // Undoing the scroll listener's increment lets the next scroll ask for the
                    // same page again.
                    if (!fresh) page--;
                    showEmpty(adapter.isEmpty());
                    return;
                }
                if (fresh) adapter.set(body.users);
                else adapter.add(body.users);
                // The list ends on an empty batch or once the loaded count reaches the server
                // total; with a total of 45, the page that brings the count to 45 is the last.
                lastPage = body.users.isEmpty() || adapter.loadedCount() >= body.total;
                showEmpty(adapter.isEmpty());
            }

            @Override
            public void onFailure(@NonNull Call<ApiModels.PeopleResponse> c, @NonNull Throwable t) {
                if (isFinishing() || isDestroyed() || gen != generation) return;
                done();
                if (!fresh) page--;
                showEmpty(adapter.isEmpty());
            }
        });
    }

    /**
     * Shared by both callbacks so the loading flag and both spinners are reset together.
     */
    private void done() {
        loading = false;
        loader.setVisibility(View.GONE);
        refresh.setRefreshing(false);
    }

    /**
     * The list and the empty message are shown in turn, never together, and the message wording
     * depends on whether this is the requests tab.
     */
    private void showEmpty(boolean empty) {
        this.empty.setVisibility(empty ? View.VISIBLE : View.GONE);
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
        this.empty.setText(tab == TAB_REQUESTS
                ? R.string.friend_requests_empty
                : R.string.people_empty);
    }

    @Override
    public void onRowClick(@NonNull ApiModels.Person person) {
        // Rows without a user id do not open a profile.
        if (person.id == null || person.id.isEmpty()) return;
        Public_Profile_Activity.open(this, person.id);
    }

    @Override
    public void onActionClick(@NonNull ApiModels.Person person) {
        // The checks run in order, so a pending incoming request is answered first, and a friend
        // is unfriended rather than unfollowed even if also followed; only someone who is neither
        // friend nor followed gets a follow.
        if (person.requestReceived()) {
            // Accepting an incoming request.
            PeopleActions.friend(this, person, p -> {
                // On the requests tab an accepted request leaves the list; elsewhere the row is
                // updated in place to its new state.
                if (tab == TAB_REQUESTS) adapter.remove(p);
                else adapter.update(p);
                showEmpty(adapter.isEmpty());
            });
            return;
        }
        if (person.isFriend()) {
            PeopleActions.unfriend(this, person, adapter::update);
            return;
        }
        if (person.isFollowing) {
            PeopleActions.unfollow(this, person, adapter::update);
            return;
        }
        PeopleActions.follow(this, person, true, adapter::update);
    }

    @Override
    public void onDeclineClick(@NonNull ApiModels.Person person) {
        // Declining follows the same rule as accepting: the row leaves the requests tab and is
        // updated in place elsewhere.
        PeopleActions.decline(this, person, p -> {
            if (tab == TAB_REQUESTS) adapter.remove(p);
            else adapter.update(p);
            showEmpty(adapter.isEmpty());
        });
    }
}
