/*
 * Runs one bottom-sheet dialog in which the host room picks a PK mode and duration. From there it
 * either sends a random request, browses live rooms to send a team challenge, or answers incoming
 * invites. One content area is visible at a time, chosen through showOnly. Server calls go through
 * a Retrofit PkApi, and every callback first checks gone(), so replies that arrive after the
 * dialog closes or the activity finishes are dropped. A main-thread Handler carries a repeating
 * poll, which reads what is visible to decide its work, and the debounced live-room search; the
 * outgoing invite id and kind are shared by the send, cancel, poll and dismiss paths. show() must
 * run first because it inflates the layout and binds every view field, which stay null until then.
 */
package com.calbetro.zagolive.room;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.PkApi;
import com.calbetro.zagolive.network.model.PkModels;
import com.calbetro.zagolive.utils.Numbers;
import com.calbetro.zagolive.widget.PkCountdownView;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The PK bottom sheet – ONE dialog whose content switches between views.
 *
 *   TYPE      pick Random / Team + duration chips, Confirm (disabled until complete)
 *   RADAR     Random mode: searching for a live room
 *   INVITE    Team mode: the list of live rooms with search
 *   WAITING   a Team invite is out – host card + circular countdown
 *   NORESP    nobody answered / invite rejected – invite others
 *   REQUESTS  the incoming invites + accept / reject
 */
public class PkSheet {

    /**
     * Called when accept returns a match or a poll sees a RUNNING match; the sheet dismisses
     * itself right after the call.
     */
    public interface Listener {
        /** A match started. */
        void onMatchStarted();
    }

    /**
     * Interval between poll ticks; the first tick also waits this long, so a freshly opened sheet
     * sends no poll request for 3 seconds.
     */
    private static final long POLL_MS = 3000L;
    /**
     * Quiet time after the last edit before the search is sent; each edit restarts the wait, so
     * five quick keystrokes send one request.
     */
    private static final long SEARCH_DEBOUNCE_MS = 400L;

    private final Activity activity;
    private final Listener listener;
    private final String roomId;
    private final PkApi api;
    /**
     * Main-looper handler, so poll ticks and debounced searches run on the UI thread and can touch
     * views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    /**
     * Recreated on every show(); while it is null, gone() treats the sheet as closed.
     */
    private BottomSheetDialog dialog;
    private View sheetHeader;

    // the screens
    private View typeArea, radarArea, inviteListArea, waitingArea, noResponseArea, requestsArea;

    // shared pieces
    private View randomCard, teamCard;
    private LinearLayout chipsBox;
    private TextView confirmBtn, radarSub, noResponseText;

    // waiting screen
    private CircleImageView waitAvatar;
    private TextView waitName;
    private PkCountdownView waitCountdown;

    // invite-list screen
    private EditText searchInput;
    private RecyclerView livesList;
    private TextView livesEmpty;

    // requests screen
    private RecyclerView invitesList;
    private TextView invitesEmpty;

    // state
    private String selectedKind;          // ROOM | RANDOM
    /**
     * -1 means no duration is chosen; ready() needs a positive value. This field and selectedKind
     * are kept on the instance, so reopening the sheet restores the previous choice.
     */
    private int selectedMinutes = -1;

    /**
     * Set only after the server accepts a random or room request. Cleared by cancelOutgoing,
     * showNoResponse and stopEverything, and read by polling to decide whether to check for a
     * rejection.
     */
    private String outgoingInviteId;      // the invite we're waiting on
    /**
     * stopEverything cancels a pending invite on dismiss only when this is ROOM.
     */
    private String outgoingKind;          // ROOM | RANDOM

    /**
     * The adapters live as long as this object and are reattached to each new RecyclerView, so
     * their items and invited marks carry over between openings unless cleared.
     */
    private final LivesAdapter livesAdapter = new LivesAdapter();
    private final InvitesAdapter invitesAdapter = new InvitesAdapter();

    /**
     * Holds the current self-rescheduling poll runnable so stopPolling can remove it; null when no
     * poll is scheduled.
     */
    private Runnable pollTick;
    /**
     * The pending debounced search, replaced on each edit so it can be removed before a new one is
     * posted.
     */
    private Runnable searchRun;
    /** Number of the latest lives load; replies from older searches are ignored. */
    private int livesSeq;

    /**
     * Only builds the API client; no views exist until show() runs.
     */
    public PkSheet(Activity activity, String roomId, Listener listener) {
        this.activity = activity;
        this.roomId = roomId;
        this.listener = listener;
        this.api = ApiClient.get(activity).create(PkApi.class);
    }

    // ========= public entry points =========

    /** Open on the PK-type picker. */
    public void open() { show(false); }

    /** Open on the PK-requests list. */
    public void openRequests() { show(true); }

    /**
     * Returns early while already showing, so a second tap cannot stack two dialogs. Each call
     * inflates fresh views, so bindViews must run after setContentView and before showOnly or any
     * screen logic.
     */
    private void show(boolean requestsFirst) {
        if (dialog != null && dialog.isShowing()) return;
        dialog = new BottomSheetDialog(activity);
        dialog.setContentView(R.layout.bottom_sheet_pk);
        // Opened expanded with the collapsed state skipped, so dragging down dismisses the sheet
        // instead of leaving it half open.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.getBehavior().setSkipCollapsed(true);
        // No nested scrolling inside the sheet.
        View scroll = dialog.findViewById(R.id.pkSheetScrollId);
        if (scroll != null) scroll.setNestedScrollingEnabled(false);

        bindViews();
        // Every dismissal, whether by button, back key or outside tap, runs the same cleanup.
        dialog.setOnDismissListener(d -> stopEverything());

        if (requestsFirst) {
            showOnly(requestsArea);
            loadInvites();
        } else {
            showOnly(typeArea);
            // The layout is new here, so the chip box is empty and buildChips fills it with the
            // saved duration preselected.
            buildChips();
            // Re-applies the selected state to the freshly inflated mode cards.
            if (selectedKind != null) selectKind(selectedKind); // re-render if reopened
            updateConfirm();
        }
        // Polling starts whatever the first screen is; each tick picks its work by which area is
        // visible.
        startPolling();
        dialog.show();
    }

    /**
     * Going through the dialog's dismiss fires the dismiss listener, so stopEverything runs and a
     * pending room invite is cancelled.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /** Shows the PK rules sheet. */
    private void showRules() {
        // A separate dialog stacked over the PK sheet; closing it leaves the PK sheet and its
        // polling running.
        com.google.android.material.bottomsheet.BottomSheetDialog rules =
                new com.google.android.material.bottomsheet.BottomSheetDialog(activity);
        rules.setContentView(R.layout.bottom_sheet_pk_rules);
        rules.getBehavior().setState(com.google.android.material.bottomsheet.
                BottomSheetBehavior.STATE_EXPANDED);
        rules.getBehavior().setSkipCollapsed(true);
        // The null check only guards against a rules layout without the back button.
        if (rules.findViewById(R.id.pkRulesBackId) != null)
            rules.findViewById(R.id.pkRulesBackId).setOnClickListener(v -> rules.dismiss());
        rules.show();
    }

    public boolean isShowing() { return dialog != null && dialog.isShowing(); }

    /**
     * Any lookup returns null if the current layout lacks that id, which is why each later use of
     * these fields is null-checked.
     */
    private void bindViews() {
        if (dialog == null) return;
        typeArea = dialog.findViewById(R.id.pkTypeAreaId);
        radarArea = dialog.findViewById(R.id.pkRadarAreaId);
        inviteListArea = dialog.findViewById(R.id.pkInviteListAreaId);
        waitingArea = dialog.findViewById(R.id.pkWaitingAreaId);
        noResponseArea = dialog.findViewById(R.id.pkNoResponseAreaId);
        requestsArea = dialog.findViewById(R.id.pkRequestsAreaId);

        randomCard = dialog.findViewById(R.id.pkRandomCardId);
        teamCard = dialog.findViewById(R.id.pkTeamCardId);
        chipsBox = dialog.findViewById(R.id.pkTimeChipsId);
        confirmBtn = dialog.findViewById(R.id.pkConfirmBtnId);
        radarSub = dialog.findViewById(R.id.pkRadarSubTextId);
        noResponseText = dialog.findViewById(R.id.pkNoResponseTextId);

        waitAvatar = dialog.findViewById(R.id.pkWaitAvatarId);
        waitName = dialog.findViewById(R.id.pkWaitNameId);
        waitCountdown = dialog.findViewById(R.id.pkWaitCountdownId);

        searchInput = dialog.findViewById(R.id.pkSearchInputId);
        livesList = dialog.findViewById(R.id.pkLivesListId);
        livesEmpty = dialog.findViewById(R.id.pkLivesEmptyId);

        invitesList = dialog.findViewById(R.id.pkInvitesListId);
        invitesEmpty = dialog.findViewById(R.id.pkInvitesEmptyId);

        // Reattaching the shared adapters makes the new list show whatever data they still hold
        // from an earlier opening until a load replaces it.
        if (livesList != null) {
            livesList.setLayoutManager(new LinearLayoutManager(activity));
            livesList.setAdapter(livesAdapter);
        }
        if (invitesList != null) {
            invitesList.setLayoutManager(new LinearLayoutManager(activity));
            invitesList.setAdapter(invitesAdapter);
        }

        if (randomCard != null) randomCard.setOnClickListener(v -> selectKind("RANDOM"));
        if (teamCard != null) teamCard.setOnClickListener(v -> selectKind("ROOM"));
        if (confirmBtn != null) confirmBtn.setOnClickListener(v -> onConfirm());

        sheetHeader = dialog.findViewById(R.id.pkSheetHeaderId);

        // Requests screen back button closes the sheet.
        View reqBack = dialog.findViewById(R.id.pkRequestsBackId);
        if (reqBack != null) reqBack.setOnClickListener(v -> dismiss());
        View closeTop = dialog.findViewById(R.id.pkCloseBtnId);
        if (closeTop != null) closeTop.setOnClickListener(v -> dismiss());

        // Help button opens the rules sheet.
        View helpBtn = dialog.findViewById(R.id.pkHelpBtnId);
        if (helpBtn != null) helpBtn.setOnClickListener(v -> showRules());

        // Radar cancel → back to the picker.
        View radarCancel = dialog.findViewById(R.id.pkRadarCancelBtnId);
        // Cancels first and then returns to the picker. If the server reports the match already
        // started, cancelOutgoing dismisses instead and this runnable never runs.
        if (radarCancel != null) radarCancel.setOnClickListener(v ->
                cancelOutgoing(() -> { showOnly(typeArea); buildChips(); updateConfirm(); }));
        // Waiting cancel → back to the invite list.
        View waitCancel = dialog.findViewById(R.id.pkWaitCancelBtnId);
        // Same flow as the radar cancel, but it returns to the live list, reloaded with the
        // current search text.
        if (waitCancel != null) waitCancel.setOnClickListener(v -> cancelOutgoing(this::backToLives));

        // No-response: try others.
        View invOthers = dialog.findViewById(R.id.pkInviteOthersBtnId);
        // No invite is outstanding on this screen, because showNoResponse already cleared it, so
        // no cancel call is made.
        if (invOthers != null) invOthers.setOnClickListener(v -> backToLives());

        // Debounced search.
        if (searchInput != null) {
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    // Removing the previous runnable is what makes this a debounce. For example,
                    // edits at 0, 100 and 200 ms leave only the runnable posted at 200 ms, which
                    // fires at 600 ms.
                    if (searchRun != null) handler.removeCallbacks(searchRun);
                    // The Editable is read when the runnable fires, so it sends the text as it
                    // stands after the delay.
                    searchRun = () -> loadLives(s.toString().trim());
                    handler.postDelayed(searchRun, SEARCH_DEBOUNCE_MS);
                }
            });
        }
    }

    // ========= the picker =========

    private void selectKind(String kind) {
        // Only marks the cards and re-checks Confirm; nothing is sent until onConfirm.
        selectedKind = kind;
        if (randomCard != null) randomCard.setSelected("RANDOM".equals(kind));
        if (teamCard != null) teamCard.setSelected("ROOM".equals(kind));
        updateConfirm();
    }

    private void buildChips() {
        // Skips rebuilding when the box already holds chips, so the chips and their selection are
        // created only once per inflated layout.
        if (chipsBox == null || chipsBox.getChildCount() > 0) return;
        // Configured durations in minutes; a null or empty list falls back to the fixed list
        // below.
        List<Integer> durations = AppConfigManager.get(activity).pk().durationsMin;
        if (durations == null || durations.isEmpty()) {
            durations = java.util.Arrays.asList(5, 8, 15, 30, 60);
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Integer minutes : durations) {
            // Final copy captured by the click lambda and compared with selectedMinutes to
            // preselect the chip.
            final int m = minutes;
            TextView chip = (TextView) inflater.inflate(R.layout.item_pk_time_chip, chipsBox, false);
            chip.setText(activity.getString(R.string.pk_minutes_chip, m));
            chip.setSelected(m == selectedMinutes);
            chip.setOnClickListener(v -> {
                selectedMinutes = m;
                // Deselects every chip before selecting the tapped one, so exactly one chip stays
                // selected.
                for (int i = 0; i < chipsBox.getChildCount(); i++) chipsBox.getChildAt(i).setSelected(false);
                chip.setSelected(true);
                updateConfirm();
            });
            chipsBox.addView(chip);
        }
    }

    /**
     * Needs both a mode and a positive duration; for example ROOM with -1 minutes is not ready.
     */
    private boolean ready() {
        return selectedKind != null && selectedMinutes > 0;
    }

    private void updateConfirm() {
        if (confirmBtn == null) return;
        boolean ready = ready();
        confirmBtn.setEnabled(ready);
    }

    /**
     * Random sends its request at once and moves to the radar only on success. Team mode only
     * switches to the live list, where each row's invite button sends its own challenge.
     */
    private void onConfirm() {
        if (!ready()) return;
        if ("RANDOM".equals(selectedKind)) {
            sendRandom();
        } else {
            showOnly(inviteListArea);
            // An empty query is passed to the API as null, so the list starts unfiltered.
            loadLives("");
        }
    }

    // ========= Random =========

    private void sendRandom() {
        // The radar appears only once the server returns an invite id; on an error the picker
        // stays visible so the user can retry.
        api.random(new PkModels.RandomRequest(roomId, selectedMinutes)).enqueue(new Callback<PkModels.RandomResponse>() {
            @Override public void onResponse(Call<PkModels.RandomResponse> call, Response<PkModels.RandomResponse> res) {
                if (gone()) return;
                if (res.isSuccessful() && res.body() != null) {
                    outgoingInviteId = res.body().inviteId;
                    outgoingKind = "RANDOM";
                    if (radarSub != null)
                        radarSub.setText(activity.getString(R.string.pk_radar_sub, selectedMinutes));
                    // From here each poll tick sees the radar visible and calls checkOutgoing.
                    showOnly(radarArea);
                } else {
                    toast(errorOf(res));
                }
            }

            @Override public void onFailure(Call<PkModels.RandomResponse> call, Throwable t) {
                if (!gone()) toast(activity.getString(R.string.something_went_wrong));
            }
        });
    }

    // ========= Team: pick a live room =========

    private void backToLives() {
        // Stops the countdown so its finish callback cannot jump to the no-response screen, and
        // clears the invited marks so every room can be invited again.
        if (waitCountdown != null) waitCountdown.stop();
        livesAdapter.clearInvited();
        showOnly(inviteListArea);
        loadLives(searchInput != null ? searchInput.getText().toString().trim() : "");
    }

    private void loadLives(String q) {
        // Each call takes a new number, and replies whose number is no longer the latest are
        // dropped. For example, query a gets seq 1 and query ab gets seq 2; if a's reply arrives
        // last, 1 != 2 and it is ignored.
        final int seq = ++livesSeq;
        api.lives(roomId, q.isEmpty() ? null : q).enqueue(new Callback<PkModels.LivesResponse>() {
            @Override public void onResponse(Call<PkModels.LivesResponse> call, Response<PkModels.LivesResponse> res) {
                if (gone() || seq != livesSeq) return;
                // An error status, an empty body or a null list all render as an empty list with
                // the empty text shown.
                List<PkModels.PkLive> rooms = res.isSuccessful() && res.body() != null && res.body().rooms != null
                        ? res.body().rooms : new java.util.ArrayList<>();
                livesAdapter.submit(rooms);
                if (livesEmpty != null) livesEmpty.setVisibility(rooms.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override public void onFailure(Call<PkModels.LivesResponse> call, Throwable t) {
                // On failure the current items are kept and only the empty text is made visible.
                if (!gone() && seq == livesSeq && livesEmpty != null) livesEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The row is marked invited before this call. On an error or failure the mark is removed, so
     * the button becomes tappable again.
     */
    private void invite(PkModels.PkLive target) {
        api.challenge(new PkModels.ChallengeRequest(roomId, target.roomId, selectedMinutes))
                .enqueue(new Callback<PkModels.ChallengeResponse>() {
                    @Override public void onResponse(Call<PkModels.ChallengeResponse> call, Response<PkModels.ChallengeResponse> res) {
                        if (gone()) return;
                        if (res.isSuccessful() && res.body() != null) {
                            outgoingInviteId = res.body().inviteId;
                            outgoingKind = "ROOM";
                            // The server's timeoutSec sets the countdown length.
                            showWaiting(target, res.body().timeoutSec);
                        } else {
                            livesAdapter.uninvite(target.roomId);
                            toast(errorOf(res));
                        }
                    }

                    @Override public void onFailure(Call<PkModels.ChallengeResponse> call, Throwable t) {
                        if (gone()) return;
                        livesAdapter.uninvite(target.roomId);
                        toast(activity.getString(R.string.something_went_wrong));
                    }
                });
    }

    /**
     * Prefers the host name and falls back to the room name when the host or its name is missing
     * or empty.
     */
    private void showWaiting(PkModels.PkLive target, int timeoutSec) {
        if (waitName != null)
            waitName.setText(target.host != null && target.host.name != null && !target.host.name.isEmpty()
                    ? target.host.name : target.name);
        // Without an avatar URL the view keeps whatever image it already had.
        if (waitAvatar != null && target.host != null && target.host.avatarUrl != null) {
            Glide.with(activity).load(target.host.avatarUrl)
                    .placeholder(R.drawable.sample_profile_img)
                    .error(R.drawable.sample_profile_img)
                    .into(waitAvatar);
        }
        showOnly(waitingArea);
        // At least 5 seconds: a timeoutSec of 0 or less gives 5000 ms, and 30 gives 30000 ms. The
        // product is computed in long after the max, so large values do not overflow int.
        long total = Math.max(timeoutSec, 5) * 1000L;
        if (waitCountdown != null)
            waitCountdown.start(total, () -> { if (!gone()) showNoResponse(false); });
    }

    /**
     * Clears the outgoing invite locally without a cancel call. This also stops polling from
     * checking for a rejection and keeps stopEverything from cancelling it on dismiss.
     */
    private void showNoResponse(boolean rejected) {
        outgoingInviteId = null;
        outgoingKind = null;
        if (waitCountdown != null) waitCountdown.stop();
        if (noResponseText != null)
            noResponseText.setText(activity.getString(rejected ? R.string.pk_rejected : R.string.pk_no_response));
        showOnly(noResponseArea);
    }

    /** Cancel the outgoing invite (if any) then run {@code then}. */
    private void cancelOutgoing(Runnable then) {
        // State is cleared before the request is sent, so a poll tick during the call no longer
        // checks the old invite.
        if (waitCountdown != null) waitCountdown.stop();
        String id = outgoingInviteId;
        outgoingInviteId = null;
        outgoingKind = null;
        // With no invite, for example after a failed send, the next screen is shown at once.
        if (id == null) { then.run(); return; }
        api.cancel(id, new PkModels.RoomOnlyRequest(roomId)).enqueue(new Callback<PkModels.SimpleResponse>() {
            @Override public void onResponse(Call<PkModels.SimpleResponse> call, Response<PkModels.SimpleResponse> res) {
                if (gone()) return;
                PkModels.SimpleResponse body = res.body();
                // When the server reports the match already started, the sheet closes with a toast
                // and the listener is not called here.
                if (body != null && body.alreadyStarted()) {
                    toast(activity.getString(R.string.pk_already_started));
                    dismiss();
                    return;
                }
                then.run();
            }

            @Override public void onFailure(Call<PkModels.SimpleResponse> call, Throwable t) {
                // A failed cancel still moves on, so the user is not held on the current screen.
                if (!gone()) then.run();
            }
        });
    }

    // ========= Requests =========

    private void loadInvites() {
        // Runs when the requests screen opens, after an accept error, after a reject, and on every
        // poll tick while the requests screen is visible.
        api.invites(roomId).enqueue(new Callback<PkModels.InvitesResponse>() {
            @Override public void onResponse(Call<PkModels.InvitesResponse> call, Response<PkModels.InvitesResponse> res) {
                if (gone()) return;
                // An error status, an empty body or a null list all show as an empty list.
                List<PkModels.Invite> list = res.isSuccessful() && res.body() != null && res.body().invites != null
                        ? res.body().invites : new java.util.ArrayList<>();
                invitesAdapter.submit(list);
                if (invitesEmpty != null) invitesEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override public void onFailure(Call<PkModels.InvitesResponse> call, Throwable t) {
                // On failure an already shown list is kept; the empty text appears only if nothing
                // has been loaded yet.
                if (!gone() && invitesAdapter.getItemCount() == 0 && invitesEmpty != null)
                    invitesEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Success requires a match in the body. Any other reply shows the server error and reloads the
     * list.
     */
    private void accept(PkModels.Invite invite) {
        api.accept(invite.id, new PkModels.RoomOnlyRequest(roomId)).enqueue(new Callback<PkModels.StateResponse>() {
            @Override public void onResponse(Call<PkModels.StateResponse> call, Response<PkModels.StateResponse> res) {
                if (gone()) return;
                if (res.isSuccessful() && res.body() != null && res.body().match != null) {
                    // The listener is called before dismiss, while the sheet is still showing.
                    listener.onMatchStarted();
                    dismiss();
                } else {
                    toast(errorOf(res));
                    loadInvites();
                }
            }

            @Override public void onFailure(Call<PkModels.StateResponse> call, Throwable t) {
                if (!gone()) toast(activity.getString(R.string.something_went_wrong));
            }
        });
    }

    /**
     * The decline toast is shown for any server reply, including error statuses, and the list is
     * reloaded either way.
     */
    private void reject(PkModels.Invite invite) {
        api.reject(invite.id, new PkModels.RoomOnlyRequest(roomId)).enqueue(new Callback<PkModels.SimpleResponse>() {
            @Override public void onResponse(Call<PkModels.SimpleResponse> call, Response<PkModels.SimpleResponse> res) {
                if (gone()) return;
                toast(activity.getString(R.string.pk_declined_toast));
                loadInvites();
            }

            @Override public void onFailure(Call<PkModels.SimpleResponse> call, Throwable t) {
                if (!gone()) loadInvites();
            }
        });
    }

    // ========= live polling (picks invites up / waiting resolves) =========

    private void startPolling() {
        // Removes any earlier tick first, so reopening the sheet never runs two poll loops.
        stopPolling();
        pollTick = new Runnable() {
            @Override public void run() {
                if (gone()) return;
                // The visible screen decides the work: radar or waiting checks the match state,
                // requests reloads the list, and the other screens only reschedule.
                if (visible(radarArea) || visible(waitingArea)) {
                    checkOutgoing();
                } else if (visible(requestsArea)) {
                    loadInvites();
                }
                // Reschedules right after starting the work rather than after replies arrive, so a
                // slow request can overlap the next tick.
                handler.postDelayed(this, POLL_MS);
            }
        };
        handler.postDelayed(pollTick, POLL_MS);
    }

    /**
     * A RUNNING match ends the flow in both random and team modes; a rejection check follows only
     * while a team invite is waiting.
     */
    private void checkOutgoing() {
        api.state(roomId).enqueue(new Callback<PkModels.StateResponse>() {
            @Override public void onResponse(Call<PkModels.StateResponse> call, Response<PkModels.StateResponse> res) {
                if (gone()) return;
                PkModels.Match m = res.isSuccessful() && res.body() != null ? res.body().match : null;
                if (m != null && "RUNNING".equals(m.status)) {
                    listener.onMatchStarted();
                    dismiss();
                    return;
                }
                // Team invite lifecycle for the waiting screen.
                if (visible(waitingArea) && outgoingInviteId != null) checkRejected();
            }

            @Override public void onFailure(Call<PkModels.StateResponse> call, Throwable t) { /* next tick */ }
        });
    }

    /**
     * Reads the outgoing entry from the invites endpoint. Only a REJECTED status on the same id as
     * the pending invite switches to the rejected screen, so an older outgoing record is ignored.
     */
    private void checkRejected() {
        api.invites(roomId).enqueue(new Callback<PkModels.InvitesResponse>() {
            @Override public void onResponse(Call<PkModels.InvitesResponse> call, Response<PkModels.InvitesResponse> res) {
                // Re-checks the waiting screen because the user may have cancelled, or the
                // countdown may have run out, while the request was in flight.
                if (gone() || !visible(waitingArea)) return;
                PkModels.Outgoing out = res.isSuccessful() && res.body() != null ? res.body().outgoing : null;
                if (out != null && outgoingInviteId != null && outgoingInviteId.equals(out.id)
                        && "REJECTED".equals(out.status)) {
                    showNoResponse(true);
                }
            }

            @Override public void onFailure(Call<PkModels.InvitesResponse> call, Throwable t) { /* next tick */ }
        });
    }

    /**
     * Nulling the field lets startPolling and later calls treat polling as stopped.
     */
    private void stopPolling() {
        if (pollTick != null) handler.removeCallbacks(pollTick);
        pollTick = null;
    }

    /**
     * Runs from the dismiss listener. The poll, the pending search and the countdown are stopped
     * so no later callback works on the closed views.
     */
    private void stopEverything() {
        stopPolling();
        if (searchRun != null) handler.removeCallbacks(searchRun);
        if (waitCountdown != null) waitCountdown.stop();
        livesAdapter.clearInvited();
        // Cancel a pending team invite when the sheet closes.
        if (outgoingInviteId != null && "ROOM".equals(outgoingKind)) {
            String id = outgoingInviteId;
            outgoingInviteId = null;
            outgoingKind = null;
            api.cancel(id, new PkModels.RoomOnlyRequest(roomId)).enqueue(new Callback<PkModels.SimpleResponse>() {
                @Override public void onResponse(Call<PkModels.SimpleResponse> call, Response<PkModels.SimpleResponse> r) {}
                @Override public void onFailure(Call<PkModels.SimpleResponse> call, Throwable t) {}
            });
        }
    }

    // ========= helpers =========

    private void showOnly(View area) {
        // Makes exactly the given area visible and hides the rest; a null area hides them all.
        for (View v : new View[]{typeArea, radarArea, inviteListArea, waitingArea, noResponseArea, requestsArea}) {
            if (v != null) v.setVisibility(v == area ? View.VISIBLE : View.GONE);
        }
        // Hide the shared header on the requests screen.
        if (sheetHeader != null) sheetHeader.setVisibility(area == requestsArea ? View.GONE : View.VISIBLE);
    }

    /**
     * Null-safe, so screens missing from the layout count as not visible.
     */
    private boolean visible(View v) { return v != null && v.getVisibility() == View.VISIBLE; }

    /**
     * True once the dialog is missing or closed, or the activity is finishing or destroyed. Every
     * network callback checks it before touching views.
     */
    private boolean gone() {
        return dialog == null || !dialog.isShowing()
                || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Parses the error body as ApiError with Gson. A parse exception, a missing message or an
     * empty readable() result all fall back to the generic error string.
     */
    private String errorOf(Response<?> res) {
        try {
            if (res.errorBody() != null) {
                com.calbetro.zagolive.network.model.ApiModels.ApiError err =
                        gson.fromJson(res.errorBody().charStream(),
                                com.calbetro.zagolive.network.model.ApiModels.ApiError.class);
                if (err != null && err.message != null) {
                    String m = err.readable();
                    if (!m.isEmpty()) return m;
                }
            }
        } catch (Exception ignored) {
        }
        return activity.getString(R.string.something_went_wrong);
    }

    private void toast(String s) { Toast.makeText(activity, s, Toast.LENGTH_SHORT).show(); }

    // ========= adapters =========

    private class LivesAdapter extends RecyclerView.Adapter<LivesAdapter.Holder> {
        private final List<PkModels.PkLive> items = new java.util.ArrayList<>();
        /**
         * Room ids with a challenge sent from this sheet. Their rows show the invited label and
         * ignore taps, and submit leaves the set alone, so reloading the list keeps the marks.
         */
        private final java.util.Set<String> invited = new java.util.HashSet<>();

        void submit(List<PkModels.PkLive> rooms) {
            items.clear();
            items.addAll(rooms);
            // Replaces the whole list and rebinds every row.
            notifyDataSetChanged();
        }

        /**
         * Called when a challenge fails, so that row's button works again.
         */
        void uninvite(String roomId) {
            invited.remove(roomId);
            notifyDataSetChanged();
        }

        void clearInvited() {
            invited.clear();
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pk_live, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder h, int pos) {
            PkModels.PkLive it = items.get(pos);
            // The host name wins; a missing or empty host name falls back to the room name.
            String name = it.host != null && it.host.name != null ? it.host.name : "";
            h.name.setText(name.isEmpty() ? it.name : name);
            String sid = it.host != null && it.host.shortId != null ? it.host.shortId : "";
            // Builds the sub line from an optional ID part and the room name; for example shortId
            // 42 and name Chat give "ID: 42 · Chat", and without a short id only "Chat" remains.
            h.sub.setText(String.format(java.util.Locale.US, "%s%s",
                    sid.isEmpty() ? "" : "ID: " + sid + " · ",
                    it.name != null ? it.name : ""));
            h.online.setText(Numbers.compact(it.online));

            if (it.host != null && it.host.avatarUrl != null) {
                Glide.with(h.avatar).load(it.host.avatarUrl)
                        .placeholder(R.drawable.sample_profile_img).error(R.drawable.sample_profile_img)
                        .into(h.avatar);
            } else {
                // Clearing the pending Glide request keeps a recycled row from later showing the
                // previous room's avatar.
                Glide.with(h.avatar).clear(h.avatar);
                h.avatar.setImageResource(R.drawable.sample_profile_img);
            }
            boolean vip = it.host != null && it.host.badge != null;
            h.badgeBox.setVisibility(vip ? View.VISIBLE : View.GONE);
            // Rows without a badge are reset, so a recycled holder does not keep an old badge.
            if (vip) h.badge.show(it.host.badge); else h.badge.reset();

            boolean sent = invited.contains(it.roomId);
            h.inviteBtn.setText(activity.getString(sent ? R.string.pk_invited : R.string.pk_invite));
            h.inviteBtn.setAlpha(sent ? 0.5f : 1f);
            // A row already invited gets a null listener, so further taps do nothing.
            h.inviteBtn.setOnClickListener(sent ? null : v -> {
                invited.add(it.roomId);
                // Rebinds only this row, so it shows the invited state before the server replies.
                notifyItemChanged(h.getBindingAdapterPosition());
                invite(it);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final CircleImageView avatar;
            final TextView name, sub, inviteBtn, online;
            final View badgeBox;
            final com.calbetro.zagolive.decoration.BadgeView badge;

            Holder(@NonNull View v) {
                super(v);
                avatar = v.findViewById(R.id.pkLiveAvatarId);
                name = v.findViewById(R.id.pkLiveNameId);
                sub = v.findViewById(R.id.pkLiveSubId);
                inviteBtn = v.findViewById(R.id.pkInviteBtnId);
                online = v.findViewById(R.id.pkLiveOnlineId);
                badgeBox = v.findViewById(R.id.pkLiveBadgeBoxId);
                badge = v.findViewById(R.id.pkLiveBadgeId);
            }
        }
    }

    private class InvitesAdapter extends RecyclerView.Adapter<InvitesAdapter.Holder> {
        private final List<PkModels.Invite> items = new java.util.ArrayList<>();

        void submit(List<PkModels.Invite> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pk_invite, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder h, int pos) {
            PkModels.Invite it = items.get(pos);
            String host = it.room != null && it.room.hostName != null ? it.room.hostName : "";
            // Falls back to the room name only when the host name is empty and the room exists;
            // otherwise the possibly empty host name is shown.
            h.name.setText(host.isEmpty() && it.room != null ? it.room.name : host);
            int online = it.room != null ? it.room.online : 0;
            // The invite's minutes fill the label for either kind of invite.
            String kindLabel = activity.getString("RANDOM".equals(it.kind)
                    ? R.string.pk_invite_sub_random : R.string.pk_invite_sub_room, it.minutes);
            // Joins the online count and the mode label with a middle dot.
            h.sub.setText(String.format(java.util.Locale.US, "%s · %s",
                    Numbers.compact(online), kindLabel));

            if (it.room != null && it.room.hostAvatar != null) {
                Glide.with(h.avatar).load(it.room.hostAvatar)
                        .placeholder(R.drawable.sample_profile_img).error(R.drawable.sample_profile_img)
                        .into(h.avatar);
            } else {
                Glide.with(h.avatar).clear(h.avatar);
                h.avatar.setImageResource(R.drawable.sample_profile_img);
            }
            boolean vip = it.room != null && it.room.hostBadge != null;
            h.badgeBox.setVisibility(vip ? View.VISIBLE : View.GONE);
            if (vip) h.badge.show(it.room.hostBadge); else h.badge.reset();

            // The lambdas capture the bound invite, so rebinding after a submit points the buttons
            // at the new item.
            h.acceptBtn.setOnClickListener(v -> accept(it));
            h.rejectBtn.setOnClickListener(v -> reject(it));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final CircleImageView avatar;
            final TextView name, sub, acceptBtn, rejectBtn;
            final View badgeBox;
            final com.calbetro.zagolive.decoration.BadgeView badge;

            Holder(@NonNull View v) {
                super(v);
                avatar = v.findViewById(R.id.pkInviteAvatarId);
                name = v.findViewById(R.id.pkInviteNameId);
                sub = v.findViewById(R.id.pkInviteSubId);
                acceptBtn = v.findViewById(R.id.pkInviteAcceptBtnId);
                rejectBtn = v.findViewById(R.id.pkInviteRejectBtnId);
                badgeBox = v.findViewById(R.id.pkInviteBadgeBoxId);
                badge = v.findViewById(R.id.pkInviteBadgeId);
            }
        }
    }
}
