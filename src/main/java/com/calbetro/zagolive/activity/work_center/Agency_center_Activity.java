/*
 * Shows an agency's three lists (pending host requests, history and hosts) in one RecyclerView and
 * switches between them with tab buttons. Tab changes, search edits, date-range changes and
 * finished actions all lead to load(), which makes the current tab's network call through the
 * repository and fills the shared adapter on success. A response is dropped when the activity is
 * closing or the user has moved to another tab. History and host responses are also dropped when
 * the search text has changed since the call was made. Accept, reject and remove actions come back
 * from the adapter through the Listener methods, pass through a confirm dialog, call the server
 * and then reload the current tab.
 */
package com.calbetro.zagolive.activity.work_center;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.calbetro.zagolive.adaptar.AgencyCenterAdapter;
import com.calbetro.zagolive.network.HostRequestRepository;
import com.calbetro.zagolive.network.model.HostModels;
import com.calbetro.zagolive.utils.ConfirmDialog;
import com.calbetro.zagolive.utils.Numbers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Agency_center_Activity extends AppCompatActivity implements AgencyCenterAdapter.Listener {

    /**
     * load() treats any tab value other than TAB_REQUESTS and TAB_HISTORY as the hosts tab.
     */
    private static final int TAB_REQUESTS = 0;

    private static final int TAB_HISTORY = 1;

    private static final int TAB_HOSTS = 2;


    private HostRequestRepository repository;


    /**
     * Callbacks read this field again when they run, so a late response for a tab the user has
     * left is ignored.
     */
    private int tab = TAB_REQUESTS;

    /**
     * Both ends are set together by pickDateRange and cleared together by the date chip. While
     * null they are passed as null to the history and hosts calls, and the chip stays hidden.
     */
    private String fromDate = null;
    private String toDate = null;

    /**
     * Debounces search typing on the main thread, so only the last edit in a burst triggers a
     * reload.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingSearch;


    private TextView tabRequests;
    private TextView tabHistory;
    private TextView tabHosts;
    private View searchArea;
    private View summaryArea;
    private EditText searchEt;
    private TextView dateChip;
    private View emptyArea;
    private ProgressBar loader;

    private TextView sumHosts;
    private TextView sumTotal;
    private TextView sumAudio;
    private TextView sumVideo;

    /**
     * One adapter serves every tab, and each response replaces its contents through that tab's
     * show method.
     */
    private AgencyCenterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_agency_center);
        // With edge-to-edge enabled, the content draws behind the system bars, so the root view is
        // padded by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // The repository must exist before switchTab runs the first load.
        repository = new HostRequestRepository(this);
        bindViews();
        setupList();
        setupListeners();
        switchTab(TAB_REQUESTS); // first load = requests
    }

    private void bindViews() {
        tabRequests = findViewById(R.id.tabRequestsId);
        tabHistory = findViewById(R.id.tabHistoryId);
        tabHosts = findViewById(R.id.tabHostsId);
        searchArea = findViewById(R.id.searchAreaId);
        summaryArea = findViewById(R.id.summaryAreaId);
        searchEt = findViewById(R.id.searchEtId);
        dateChip = findViewById(R.id.dateChipTVId);
        emptyArea = findViewById(R.id.emptyAreaId);
        loader = findViewById(R.id.loaderId);
        sumHosts = findViewById(R.id.sumHostsTVId);
        sumTotal = findViewById(R.id.sumTotalTVId);
        sumAudio = findViewById(R.id.sumAudioTVId);
        sumVideo = findViewById(R.id.sumVideoTVId);
        findViewById(R.id.backBtnId).setOnClickListener(v -> finish());
    }

    private void setupList() {
        adapter = new AgencyCenterAdapter(this);
        RecyclerView rv = findViewById(R.id.listRVId);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
    }

    private void setupListeners() {
        tabRequests.setOnClickListener(v -> switchTab(TAB_REQUESTS));
        tabHistory.setOnClickListener(v -> switchTab(TAB_HISTORY));
        tabHosts.setOnClickListener(v -> switchTab(TAB_HOSTS));

        findViewById(R.id.dateFilterBtnId).setOnClickListener(v -> pickDateRange());
        // Tapping the chip drops both ends of the range and reloads the current tab without a date
        // filter.
        dateChip.setOnClickListener(v -> {
            fromDate = toDate = null;
            dateChip.setVisibility(View.GONE);
            load();
        });

        searchEt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Each edit cancels the previously scheduled reload and posts a new one 400 ms
                // later, so typing three letters quickly gives one load.
                if (pendingSearch != null) searchHandler.removeCallbacks(pendingSearch);
                pendingSearch = () -> load();
                searchHandler.postDelayed(pendingSearch, 400);
            }
        });
    }

    private void switchTab(int newTab) {
        tab = newTab;
        style(tabRequests, tab == TAB_REQUESTS);
        style(tabHistory, tab == TAB_HISTORY);
        style(tabHosts, tab == TAB_HOSTS);
        // The requests call takes no query or dates, so search is hidden on that tab.
        searchArea.setVisibility(tab == TAB_REQUESTS ? View.GONE : View.VISIBLE);
        // bindSummary shows this area again only when a hosts response carries a summary.
        summaryArea.setVisibility(View.GONE); // shown only for hosts, with data
        // The date range outlives tab switches, so the chip reappears on history or hosts whenever
        // a range is still set.
        dateChip.setVisibility(tab == TAB_REQUESTS
                ? View.GONE : (fromDate != null ? View.VISIBLE : View.GONE));
        load();
    }


    private void style(TextView b, boolean on) {
        b.setBackgroundResource(on ? R.drawable.tab_pill_selected : R.drawable.tab_pill_unselected);
        // Both states use white text, so only the background marks the selected tab.
        b.setTextColor(getColor(R.color.white));
    }

    private void load() {
        showLoading(true);
        emptyArea.setVisibility(View.GONE);
        // The query is captured once so that callbacks can compare it with the field's text when
        // the response arrives.
        String q = searchEt.getText().toString().trim();

        if (tab == TAB_REQUESTS) {
            repository.enqueue(repository.api().agencyRequests(),
                    new HostRequestRepository.Result<HostModels.AgencyRequestsResponse>() {
                        @Override public void onSuccess(HostModels.AgencyRequestsResponse data) {
                            // The requests response is checked only against the tab and the
                            // activity's state, because the call has no query that could go stale.
                            if (dead() || tab != TAB_REQUESTS) return;
                            showLoading(false);
                            adapter.showRequests(data.requests);
                            empty(data.requests == null || data.requests.isEmpty(),
                                    R.string.empty_requests_title, R.string.empty_requests_sub);
                        }
                        // When the user has left this tab, the error is not shown and the loader
                        // is left to whatever load is now running.
                        @Override public void onError(String message) { if (tab == TAB_REQUESTS) fail(message); }
                    });

        } else if (tab == TAB_HISTORY) {
            repository.enqueue(repository.api().history(q, fromDate, toDate),
                    new HostRequestRepository.Result<HostModels.HistoryResponse>() {
                        @Override public void onSuccess(HostModels.HistoryResponse data) {
                            // Typing "ab" and then "abc" leaves the "ab" response stale. It is
                            // discarded and the loader keeps spinning until the newer call
                            // answers.
                            if (dead() || tab != TAB_HISTORY
                                    || !q.equals(searchEt.getText().toString().trim())) return;
                            showLoading(false);
                            adapter.showHistory(data.history);
                            empty(data.history == null || data.history.isEmpty(),
                                    R.string.empty_history_title, R.string.empty_history_sub);
                        }
                        @Override public void onError(String message) { if (tab == TAB_HISTORY) fail(message); }
                    });

        } else {
            repository.enqueue(repository.api().hosts(q, fromDate, toDate),
                    new HostRequestRepository.Result<HostModels.HostsResponse>() {
                        @Override public void onSuccess(HostModels.HostsResponse data) {
                            if (dead() || tab != TAB_HOSTS
                                    || !q.equals(searchEt.getText().toString().trim())) return;
                            showLoading(false);
                            adapter.showHosts(data.hosts);
                            // The summary is bound together with the rows, so the totals match the
                            // listed hosts.
                            bindSummary(data);
                            empty(data.hosts == null || data.hosts.isEmpty(),
                                    R.string.empty_hosts_title, R.string.empty_hosts_sub);
                        }
                        @Override public void onError(String message) { if (tab == TAB_HOSTS) fail(message); }
                    });
        }
    }

    private void bindSummary(HostModels.HostsResponse data) {
        // Without a summary the area stays hidden, as switchTab left it.
        if (data.summary == null) return;
        summaryArea.setVisibility(View.VISIBLE);
        sumHosts.setText(String.valueOf(data.summary.hosts));
        sumTotal.setText(comma(data.summary.totalDiamonds));
        sumAudio.setText(comma(data.summary.audioDiamonds));
        sumVideo.setText(comma(data.summary.videoDiamonds));
    }

    private String comma(String raw) {
        // Counts arrive as strings. A numeric one is parsed and compacted. Anything unparseable,
        // including null (which makes parseLong throw), is shown as-is, or as "0" when null.
        try { return Numbers.compact(Long.parseLong(raw)); }
        catch (Exception e) { return raw == null ? "0" : raw; }
    }


    @Override
    public void onDecide(HostModels.AgencyRequest request, boolean accept) {
        // A request without a user still formats the confirm message, with an empty name.
        String name = request.user != null ? request.user.name : "";
        int title = accept ? R.string.accept : R.string.reject;
        int message = accept ? R.string.accept_confirm : R.string.reject_confirm;

        // Accepting uses the positive dialog style, and rejecting uses the danger style.
        if (accept) {
            ConfirmDialog.positive(this, getString(title), getString(message, name),
                    getString(title), () -> decide(request, true));
        } else {
            ConfirmDialog.danger(this, getString(title), getString(message, name),
                    getString(title), () -> decide(request, false));
        }
    }

    private void decide(HostModels.AgencyRequest request, boolean accept) {
        showLoading(true);
        // On success the toast is shown and load() reloads the current tab, which hides the
        // loader. On error, fail hides it.
        repository.enqueue(repository.api().decide(request.id, accept ? "accept" : "reject"),
                new HostRequestRepository.Result<HostModels.SimpleResponse>() {
                    @Override public void onSuccess(HostModels.SimpleResponse data) {
                        if (dead()) return;
                        toast(getString(accept ? R.string.request_accepted : R.string.request_rejected));
                        load();
                    }
                    @Override public void onError(String message) { fail(message); }
                });
    }


    @Override
    public void onRemoveHost(HostModels.AgencyHostRow host) {
        ConfirmDialog.danger(this, getString(R.string.remove_host_title),
                getString(R.string.remove_host_message), getString(R.string.remove), () -> removeHost(host));
    }

    private void removeHost(HostModels.AgencyHostRow host) {
        // A row without a user has no id to send. The method returns before the loader is shown,
        // so no spinner is left running.
        if (host.user == null) return;
        showLoading(true);
        // After removal the current tab is reloaded, so the removed host disappears and the
        // summary totals are fetched again.
        repository.enqueue(repository.api().removeHost(host.user.userId),
                new HostRequestRepository.Result<HostModels.SimpleResponse>() {
                    @Override public void onSuccess(HostModels.SimpleResponse data) {
                        if (dead()) return;
                        load();
                    }
                    @Override public void onError(String message) { fail(message); }
                });
    }


    private void pickDateRange() {
        Calendar cal = Calendar.getInstance();
        // Both ends are stored together only when the second picker is confirmed, and only then
        // does the list reload. Both pickers open on today's date.
        new DatePickerDialog(this, (view, y1, m1, d1) -> {
            // The picker's month is zero-based, so 1 is added: m1 = 2 is written as "03".
            // Locale.US keeps the digits ASCII on any device locale.
            String from = String.format(Locale.US, "%04d-%02d-%02d", y1, m1 + 1, d1);
            new DatePickerDialog(this, (view2, y2, m2, d2) -> {
                fromDate = from;
                toDate = String.format(Locale.US, "%04d-%02d-%02d", y2, m2 + 1, d2);
                showDateChip();
                load();
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Re-parses the stored yyyy-MM-dd strings and shows each as day number and short month name,
     * followed by a close mark. If parsing fails, the chip is hidden while the range itself stays
     * set.
     */
    private void showDateChip() {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat out = new SimpleDateFormat("d MMM", Locale.US);
            dateChip.setText(out.format(in.parse(fromDate)) + " – " + out.format(in.parse(toDate)) + "  ✕");
            dateChip.setVisibility(View.VISIBLE);
        } catch (Exception e) { dateChip.setVisibility(View.GONE); }
    }

    /**
     * The icon and texts are written only when the list is empty, using the string resources the
     * calling tab passed in.
     */
    private void empty(boolean isEmpty, int title, int subtitle) {
        emptyArea.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        if (!isEmpty) return;
        ((ImageView) emptyArea.findViewById(R.id.emptyIconId)).setImageResource(R.drawable.host_requiest_image);
        ((TextView) emptyArea.findViewById(R.id.emptyTitleId)).setText(title);
        ((TextView) emptyArea.findViewById(R.id.emptySubtitleId)).setText(subtitle);
    }

    /**
     * Shows the repository's error message as a toast and hides the loader, unless the activity is
     * already closing.
     */
    private void fail(String message) {
        if (dead()) return;
        showLoading(false);
        toast(message);
    }


    /**
     * Guards callbacks that arrive after the activity has started closing, since they touch views
     * and show toasts.
     */
    private boolean dead() { return isFinishing() || isDestroyed(); }

    private void showLoading(boolean on) {
        loader.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
