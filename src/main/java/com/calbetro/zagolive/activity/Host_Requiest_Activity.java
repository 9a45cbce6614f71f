/*
 * Shows the user's host standing and lets them ask an agency to make them a host for audio or
 * video live. onCreate leaves at once if the "hostCenter" feature is off; otherwise it wires the
 * views and calls loadStatus. The stored status response drives bindStatus, which shows host cards
 * and then either a pending request, a button for the remaining live type, or an agency search.
 * Tapping an agency opens a dialog whose buttons call sendRequest. A successful send or remove
 * reloads the status, and onResume reloads it once a status has loaded.
 */
package com.calbetro.zagolive.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.calbetro.zagolive.adaptar.HostAgencyAdapter;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.HostRequestRepository;
import com.calbetro.zagolive.network.model.HostModels;
import com.calbetro.zagolive.utils.ConfirmDialog;
import com.calbetro.zagolive.utils.Dates;

public class Host_Requiest_Activity extends AppCompatActivity implements HostAgencyAdapter.Listener {

    private HostRequestRepository repository;
    /**
     * Latest server status, null until the first loadStatus succeeds; onAgencyClick and onResume
     * do nothing with it while it is null.
     */
    private HostModels.StatusResponse status;

    private LinearLayout pendingArea, myHostsArea;
    private View searchArea;
    private TextView pendingText, pendingDate, removeBtn, requestOtherBtn;
    private View emptyArea;
    private EditText searchEt;
    private RecyclerView agenciesRV;
    private ProgressBar loader;
    private HostAgencyAdapter adapter;

    /** Debounces search-as-you-type. */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * The most recently scheduled search, kept so the next keystroke can cancel it before it
     * fires.
     */
    private Runnable pendingSearch;
    /** Number of the latest agency search; older responses are ignored. */
    private int agencySeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_host_requiest);
        // Pads the root by the system bar insets so content is not drawn under the status or
        // navigation bars in edge-to-edge mode.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // The host center feature flag is off: leave the screen before the rest
        // of the UI wires up.
        if (!AppConfigManager.get(this).isFeatureOn("hostCenter")) {
            android.widget.Toast.makeText(this,
                    R.string.coming_soon, android.widget.Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Created only after the flag check, so when the feature is off nothing below runs and
        // every view field stays null.
        repository = new HostRequestRepository(this);

        pendingArea = findViewById(R.id.pendingAreaId);
        myHostsArea = findViewById(R.id.myHostsAreaId);
        searchArea = findViewById(R.id.searchAreaId);
        pendingText = findViewById(R.id.pendingTextTVId);
        pendingDate = findViewById(R.id.pendingDateTVId);
        removeBtn = findViewById(R.id.removeRequestBtnId);
        requestOtherBtn = findViewById(R.id.requestOtherBtnId);
        emptyArea = findViewById(R.id.emptyAreaId);
        searchEt = findViewById(R.id.searchEtId);
        agenciesRV = findViewById(R.id.agenciesRVId);
        loader = findViewById(R.id.loaderId);

        findViewById(R.id.backBtnId).setOnClickListener(v -> finish());

        adapter = new HostAgencyAdapter(this);
        agenciesRV.setLayoutManager(new LinearLayoutManager(this));
        agenciesRV.setAdapter(adapter);

        removeBtn.setOnClickListener(v -> confirmRemove());

        searchEt.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Debounce: each change cancels the previous search and schedules a new one 400 ms
                // later, so typing "abc" with short gaps sends one query for "abc". The text is
                // read when the runnable fires, not when it is posted.
                if (pendingSearch != null) searchHandler.removeCallbacks(pendingSearch);
                pendingSearch = () -> loadAgencies(s.toString().trim());
                searchHandler.postDelayed(pendingSearch, 400L);
            }
        });

        // The view starts hidden and waits for this call, which ends in bindStatus.
        loadStatus();
    }

    private void loadStatus() {
        showLoading(true);
        repository.enqueue(repository.api().status(), new HostRequestRepository.Result<HostModels.StatusResponse>() {
            @Override public void onSuccess(HostModels.StatusResponse data) {
                // Callbacks can arrive after the user has left, so they touch no views once the
                // activity is finishing or destroyed.
                if (isFinishing() || isDestroyed()) return;
                // Stored before bindStatus because bindStatus and the agency dialog read this
                // field.
                status = data;
                showLoading(false);
                bindStatus();
            }
            @Override public void onError(String message) {
                if (isFinishing() || isDestroyed()) return;
                showLoading(false);
                toast(message);
            }
        });
    }

    /** Renders the state that matches what the server reports. */
    private void bindStatus() {
        // Reset everything; each branch flips on its own widget.
        pendingArea.setVisibility(View.GONE);
        myHostsArea.setVisibility(View.GONE);
        // Reloads rebuild the cards from scratch, so old cards are removed first to avoid
        // duplicates.
        myHostsArea.removeAllViews();
        requestOtherBtn.setVisibility(View.GONE);
        searchArea.setVisibility(View.GONE);
        agenciesRV.setVisibility(View.GONE);
        emptyArea.setVisibility(View.GONE);

        if(status.hosts != null && !status.hosts.isEmpty())
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            for (HostModels.MyHost h : status.hosts) {
                View card = inflater.inflate(R.layout.item_my_host_card, myHostsArea, false);
                ((TextView) card.findViewById(R.id.myHostTypeTVId))
                        .setText(getString(R.string.you_are_host, typeLabel(h.liveType)));
                // With no agency, the agency line keeps whatever text the layout gives it.
                if (h.agency != null) {
                    ((TextView) card.findViewById(R.id.myHostAgencyTVId))
                            .setText(getString(R.string.host_agency_line, h.agency.name, h.agency.displayId()));
                }
                ((TextView) card.findViewById(R.id.myHostSinceTVId))
                        .setText(getString(R.string.host_since_line, Dates.hostDate(h.since)));
                myHostsArea.addView(card);
            }
            myHostsArea.setVisibility(View.VISIBLE);
        }

        // A pending request takes precedence: it is shown and the method returns, so neither the
        // search nor the other-type button appears, though host cards still do.
        if (status.pending != null) {
            String agencyName = status.pending.agency != null ? status.pending.agency.name : "";
            pendingText.setText(getString(R.string.pending_request_text,
                    typeLabel(status.pending.liveType), agencyName));
            pendingDate.setText(Dates.hostDate(status.pending.createdAt));
            pendingArea.setVisibility(View.VISIBLE);
            return;
        }
        // With nothing left to request, only the host cards (if any) stay visible.
        if (status.canRequest == null || status.canRequest.isEmpty()) return;
        boolean hasHost = status.hosts != null && !status.hosts.isEmpty();
        // When the server reports sameAgency and the user already hosts, the second type is
        // offered with the first host entry's agency, skipping the search. For example, canRequest
        // ["VIDEO"] labels the button with the video string.
        if (status.sameAgency && hasHost) {
            String remaining = status.canRequest.get(0);
            requestOtherBtn.setText(getString(R.string.request_other_type, typeLabel(remaining)));
            requestOtherBtn.setVisibility(View.VISIBLE);
            HostModels.PersonCard agency = status.hosts.get(0).agency;
            requestOtherBtn.setOnClickListener(v -> onAgencyClick(agency));
            return;
        }
        searchArea.setVisibility(View.VISIBLE);
        // Otherwise the search opens and runs at once with whatever text is already typed, which
        // may be empty.
        loadAgencies(searchEt.getText().toString().trim());
    }

    private String typeLabel(String liveType) {
        // Any value other than "AUDIO", including null, gets the video label.
        return "AUDIO".equals(liveType)
                ? getString(R.string.audio_live)
                : getString(R.string.video_live);
    }

    private void loadAgencies(String q) {
        // Each search takes a new number. If search 3 answers after search 4 has started, 3 != 4
        // and its result is dropped, so a stale query cannot overwrite newer results.
        final int seq = ++agencySeq;
        repository.enqueue(repository.api().agencies(q), new HostRequestRepository.Result<HostModels.AgenciesResponse>() {
            @Override public void onSuccess(HostModels.AgenciesResponse data) {
                if (isFinishing() || isDestroyed()) return;
                if (seq != agencySeq) return;
                adapter.submit(data.agencies);
                // A null or empty list hides the RecyclerView and shows the empty-agencies panel;
                // a non-empty list does the reverse.
                boolean empty = data.agencies == null || data.agencies.isEmpty();
                agenciesRV.setVisibility(empty ? View.GONE : View.VISIBLE);
                showEmpty(empty, R.drawable.search_image, R.string.empty_agencies_title, R.string.empty_agencies_sub);
            }
            @Override public void onError(String message) {
                if (isFinishing() || isDestroyed()) return;
                // A failed search only shows a toast and leaves the previous list and empty state
                // as they were.
                toast(message);
            }
        });
    }

    // Tapping an agency opens the audio / video request dialog.
    @Override public void onAgencyClick(HostModels.PersonCard agency) {
        // Without a loaded status the dialog cannot decide which buttons to show, so the tap is
        // ignored.
        if (status == null) return;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_agent_user);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        ((TextView) dialog.findViewById(R.id.dialogAgentIdTVId)).setText(getString(R.string.agent_user_id, agency.displayId()));
        ((TextView) dialog.findViewById(R.id.dialogAskTVId)).setText(getString(R.string.send_request_ask, agency.name));

        View audioBtn = dialog.findViewById(R.id.audioLiveBtnId);
        View videoBtn = dialog.findViewById(R.id.videoLiveBtnId);
        // Each live-type button appears only if the status allows that type.
        audioBtn.setVisibility(status.canRequest("AUDIO") ? View.VISIBLE : View.GONE);
        videoBtn.setVisibility(status.canRequest("VIDEO") ? View.VISIBLE : View.GONE);

        // The dialog closes before the request is sent, so the request is not started twice from
        // the same dialog.
        audioBtn.setOnClickListener(v -> { dialog.dismiss(); sendRequest(agency, "AUDIO"); });
        videoBtn.setOnClickListener(v -> { dialog.dismiss(); sendRequest(agency, "VIDEO"); });
        dialog.findViewById(R.id.dialogCancelBtnId).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void sendRequest(HostModels.PersonCard agency, String liveType) {
        // On success the loader is left visible; the follow-up loadStatus hides it when the reload
        // finishes.
        showLoading(true);
        repository.enqueue(repository.api().send(agency.userId, liveType), new HostRequestRepository.Result<HostModels.SimpleResponse>() {
            @Override public void onSuccess(HostModels.SimpleResponse data) {
                if (isFinishing() || isDestroyed()) return;
                toast(getString(R.string.request_sent_des));
                // Reloading the status shows the new pending request in place of the search.
                loadStatus();
            }
            @Override public void onError(String message) {
                if (isFinishing() || isDestroyed()) return;
                showLoading(false);
                toast(message);
            }
        });
    }

    private void confirmRemove() {
        // doRemove is handed to the danger dialog as its action, so nothing is removed directly
        // from the button tap.
        ConfirmDialog.danger(this,
                getString(R.string.remove_request_title),
                getString(R.string.remove_request_message),
                getString(R.string.remove),
                this::doRemove);
    }

    private void doRemove() {
        showLoading(true);
        repository.enqueue(repository.api().remove(), new HostRequestRepository.Result<HostModels.SimpleResponse>() {
            @Override public void onSuccess(HostModels.SimpleResponse data) {
                if (isFinishing() || isDestroyed()) return;
                // The screen is rebuilt from a fresh status; loadStatus turns the loader off.
                loadStatus();
            }
            @Override public void onError(String message) {
                if (isFinishing() || isDestroyed()) return;
                showLoading(false);
                toast(message);
            }
        });
    }

    private void showEmpty(boolean show, int iconRes, int titleRes, int subtitleRes) {
        emptyArea.setVisibility(show ? View.VISIBLE : View.GONE);
        // Hiding needs no content, so the icon and texts are set only when the panel is shown.
        if (!show) return;
        ((ImageView) emptyArea.findViewById(R.id.emptyIconId)).setImageResource(iconRes);
        ((TextView) emptyArea.findViewById(R.id.emptyTitleId)).setText(titleRes);
        ((TextView) emptyArea.findViewById(R.id.emptySubtitleId)).setText(subtitleRes);
    }

    private void showLoading(boolean b) { loader.setVisibility(b ? View.VISIBLE : View.GONE); }
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }

    @Override protected void onResume() {
        super.onResume();
        // Skipped while status is null, which covers the first resume after onCreate (loadStatus
        // is already running there) and the feature-off case. Later resumes refresh after the user
        // returns.
        if (status != null) loadStatus();
    }
}
