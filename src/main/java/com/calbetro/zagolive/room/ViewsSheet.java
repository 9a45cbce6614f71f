/*
 * Shows a bottom sheet over a room that lists audience members, pending seat requests and
 * invitations, moderators, and occupied seats, one list per tab. The Host callback supplies the
 * viewer's identity, permissions and seat roster, and is told about every change the sheet makes.
 * show() must run before anything else, because it inflates the views and creates the dialog that
 * isShowing(), refresh() and every late server callback check. Switching tab updates the shared
 * tab field, which drives the adapter's row type and item count and which cache load() fills.
 * Server replies are applied only if the sheet is still open on the tab that asked for them.
 */
package com.calbetro.zagolive.room;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.RoomModels.AdminListResponse;
import com.calbetro.zagolive.network.model.RoomModels.MemberListResponse;
import com.calbetro.zagolive.network.model.RoomModels.MonitorState;
import com.calbetro.zagolive.network.model.RoomModels.RoomMember;
import com.calbetro.zagolive.network.model.RoomModels.Seat;
import com.calbetro.zagolive.network.model.RoomModels.SeatRequestItem;
import com.calbetro.zagolive.network.model.RoomModels.SeatRequestListResponse;
import com.calbetro.zagolive.network.model.RoomModels.SeatResponse;
import com.calbetro.zagolive.network.model.RoomModels.SetAdminResponse;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The Views bottom sheet (audience). Four tabs:
 *  • Views        — every audience member; "call" button sends a seat invitation.
 *  • Waiting      — pending seat requests and invitations, with accept/reject actions.
 *  • Admins       — room moderators (only shown to users who can control the room).
 *  • Live         — members currently on a seat, with mic/kick/spotlight actions.
 */
public class ViewsSheet {

    /**
     * Callbacks the sheet depends on: queries for role, room and seat state, plus notifications
     * sent after server actions succeed so the caller can update its own UI.
     */
    public interface Host {
        boolean amHost();
        boolean amAdmin();
        boolean amOnSeat();
        String roomId();
        String ownerId();
        MonitorState monitor();
        List<Seat> seats();
        void onRequestSent();
        void onInviteSent(String userId);
        void onRosterChanged();
        void onMemberClick(String userId);
        void onLeaveSeat();
        /** Audio-only room — seats are always joined on mic. */
        default boolean audioOnlyRoom() { return false; }
        /** Makes sure publishing is allowed ({@code needCamera} for video) before running
         *  {@code action}. Defaults to running it immediately. */
        default void withPublishPermission(boolean needCamera, Runnable action) { action.run(); }
        /** A moderator role was granted or removed. */
        void onAdminChanged(String userId, boolean isAdmin);
    }

    /**
     * These indices serve both as positions in the tabs array and as the adapter's view types.
     */
    private static final int TAB_VIEWS = 0;
    private static final int TAB_WAITING = 1;
    private static final int TAB_ADMINS = 2;
    private static final int TAB_LIVE = 3;

    /**
     * Set in the constructor; repo is a private RoomRepository built from the activity.
     */
    private final Activity activity;
    private final RoomRepository repo;
    private final Host host;

    /**
     * Stays null until show() runs, which is why isShowing() checks for null.
     */
    private BottomSheetDialog dialog;
    private final TextView[] tabs = new TextView[4];
    private RecyclerView list;
    private View empty;
    private TextView joinButton;
    /**
     * Current tab; it decides which cache the adapter reads and which load() branch runs.
     */
    private int tab = TAB_VIEWS;

    /**
     * Each cache belongs to one tab and is cleared and refilled whenever that tab loads, so stale
     * rows never mix with new ones.
     */
    private final List<RoomMember> members = new ArrayList<>();
    private final List<SeatRequestItem> requests = new ArrayList<>();
    private final List<Seat> onSeat = new ArrayList<>();
    private final List<RoomMember> admins = new ArrayList<>();

    public ViewsSheet(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        this.repo = new RoomRepository(activity);
    }

    /* ---------------- show ---------------- */

    public void show() {
        // Inflated with no parent because the BottomSheetDialog created below becomes the
        // container.
        View root = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_views, null);

        list = root.findViewById(R.id.viewsListId);
        empty = root.findViewById(R.id.viewsEmptyId);
        joinButton = root.findViewById(R.id.joinLiveBtnId);

        tabs[TAB_VIEWS] = root.findViewById(R.id.tabViewsId);
        tabs[TAB_WAITING] = root.findViewById(R.id.tabWaitingId);
        tabs[TAB_ADMINS] = root.findViewById(R.id.tabAdminsId);
        tabs[TAB_LIVE] = root.findViewById(R.id.tabLiveId);
        // The Admins tab's visibility is decided once per show(), so a permission change only
        // takes effect the next time the sheet opens.
        tabs[TAB_ADMINS].setVisibility(canControl() ? View.VISIBLE : View.GONE);
        tabs[TAB_LIVE].setVisibility(View.VISIBLE);
        for (int i = 0; i < tabs.length; i++) {
            // A final copy of the loop index is needed so each lambda selects its own tab rather
            // than the loop's final value.
            final int t = i;
            tabs[i].setOnClickListener(v -> selectTab(t));
        }

        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);

        // Hosts get no join button.
        joinButton.setVisibility(host.amHost() ? View.GONE : View.VISIBLE);
        // The label reflects the seat state at opening time, while the click handler checks
        // amOnSeat() again when tapped.
        joinButton.setText(host.amOnSeat() ? R.string.leave_seat : R.string.join_live);
        joinButton.setOnClickListener(v -> {
            if (host.amOnSeat()) {
                // The sheet closes before the host leaves the seat, so the sheet does not stay
                // open over the seat change.
                dialog.dismiss();
                host.onLeaveSeat();
            } else {
                askMediaType();
            }
        });

        // The click listener above reads the dialog field only when tapped, so creating the dialog
        // afterwards is fine.
        dialog = new BottomSheetDialog(activity);
        dialog.setContentView(root);
        dialog.show();
        // Moderators open on Waiting, where the requests they can act on are listed; everyone else
        // opens on Views.
        selectTab(canControl() ? TAB_WAITING : TAB_VIEWS);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    // Seat approvals + call-ups are moderator powers.
    private boolean canControl() {
        // Host and admin always qualify; otherwise a monitor with manage-seat or kick/block power
        // does, and a null monitor means no control.
        if (host.amHost() || host.amAdmin()) return true;
        MonitorState m = host.monitor();
        return m != null && (m.canManageSeat || m.canKickBlock);
    }

    /** Re-fetch the current tab from the server. */
    public void refresh() {
        // Does nothing while the sheet is closed, so callbacks that fire after dismissal make no
        // network calls.
        if (isShowing()) load();
    }

    /** Realtime: apply a fresh seat roster straight onto the open sheet — but only when
     *  "Live" is the active tab. */
    public void onSeatsUpdated(List<Seat> seats) {
        // Other tabs ignore the update; when Live is selected later, load() reads host.seats()
        // afresh.
        if (!isShowing() || tab != TAB_LIVE) return;
        applyLiveSeats(seats);
    }

    /* ---------------- tabs ---------------- */

    private void selectTab(int t) {
        // The tab must be set before notifyDataSetChanged, because getItemViewType and
        // getItemCount read it; until the load below finishes, the new tab shows its cached rows
        // from the last time it was loaded.
        tab = t;
        adapter.notifyDataSetChanged();
        for (int i = 0; i < tabs.length; i++) {
            boolean on = i == t;
            // The selected tab is drawn red and bold, the rest charcoal and normal.
            tabs[i].setTextColor(ContextCompat.getColor(activity, on ? R.color.red : R.color.dark_charcoal));
            tabs[i].setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
        load();
    }

    /**
     * Live is filled straight from the host's roster with no request, while the other three tabs
     * fetch from the server. Each reply is dropped if the sheet has closed or the tab has changed;
     * for example, a members reply that arrives after the user moved to Waiting does not touch the
     * members cache. On error, only a toast appears and the list keeps its previous rows.
     */
    private void load() {
        if (tab == TAB_LIVE) {
            applyLiveSeats(host.seats());
        } else if (tab == TAB_ADMINS) {
            repo.admins(host.roomId(), new RoomRepository.Result<AdminListResponse>() {
                @Override public void onSuccess(AdminListResponse data) {
                    if (!isShowing() || tab != TAB_ADMINS) return;
                    admins.clear();
                    if (data.admins != null) admins.addAll(data.admins);
                    adapter.notifyDataSetChanged();
                    showEmpty(admins.isEmpty(), R.string.no_admins);
                }
                @Override public void onError(String message) { toast(message); }
            });
        } else if (tab == TAB_VIEWS) {
            // Requests page 1 with a page size of 50, so the Views tab lists at most the first 50
            // members.
            repo.members(host.roomId(), 1, 50, new RoomRepository.Result<MemberListResponse>() {
                @Override public void onSuccess(MemberListResponse data) {
                    if (!isShowing() || tab != TAB_VIEWS) return;
                    members.clear();
                    if (data.members != null) members.addAll(data.members);
                    adapter.notifyDataSetChanged();
                    showEmpty(members.isEmpty(), R.string.no_one_here);
                }
                @Override public void onError(String message) { toast(message); }
            });
        } else {
            // The final else handles TAB_WAITING, since the other three tabs are covered above.
            repo.listRequests(host.roomId(), new RoomRepository.Result<SeatRequestListResponse>() {
                @Override public void onSuccess(SeatRequestListResponse data) {
                    if (!isShowing() || tab != TAB_WAITING) return;
                    requests.clear();
                    if (data.requests != null) requests.addAll(data.requests);
                    adapter.notifyDataSetChanged();
                    showEmpty(requests.isEmpty(), R.string.no_waiting);
                }
                @Override public void onError(String message) { toast(message); }
            });
        }
    }

    /**
     * The text is set even when the view is hidden, so it is already correct the next time it is
     * shown; the cast assumes the empty view in the layout is a TextView.
     */
    private void showEmpty(boolean show, int textRes) {
        empty.setVisibility(show ? View.VISIBLE : View.GONE);
        ((TextView) empty).setText(textRes);
    }

    /* ---------------- mic/camera permission choice ---------------- */

    interface MediaPick { void onPicked(String mediaKind); } // "AUDIO" or "VIDEO"

    /** Lets the user choose to join on mic only or with their camera as well, then
     *  asks for a seat. Audio-only rooms always join on mic. */
    private void askMediaType() {
        // The chain runs: choose media, obtain publish permission (camera only for VIDEO), then
        // joinSeat. A pending reply means the request is waiting for approval, and any other reply
        // means the user took a seat. In both cases the current tab reloads.
        askMediaType(null, media -> host.withPublishPermission("VIDEO".equals(media),
                () -> repo.joinSeat(host.roomId(), media, new RoomRepository.Result<SeatResponse>() {
                    @Override public void onSuccess(SeatResponse data) {
                        if (data.pending) {
                            host.onRequestSent();
                        } else {
                            host.onRosterChanged();
                        }
                        refresh();
                    }
                    @Override public void onError(String message) { toast(message); }
                })));
    }

    private void askMediaType(String avatarUrl, MediaPick pick) {
        // Audio-only rooms skip the dialog entirely and report AUDIO straight away.
        if (host.audioOnlyRoom()) { pick.onPicked("AUDIO"); return; }
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_choose_media);
        if (d.getWindow() != null) d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Each choice closes the dialog before calling back, so the join or invite request starts
        // with no picker left on screen.
        d.findViewById(R.id.chooseAudioId).setOnClickListener(v -> { d.dismiss(); pick.onPicked("AUDIO"); });
        d.findViewById(R.id.chooseVideoId).setOnClickListener(v -> { d.dismiss(); pick.onPicked("VIDEO"); });
        d.show();
    }

    /* ---------------- actions ---------------- */

    /** Call-up: invite the member to a seat with the chosen media kind. */
    private void callUser(RoomMember member) {
        // Sends the invitation with the chosen media kind; on success it shows a toast and tells
        // the host, but does not reload the sheet.
        askMediaType(member.avatarUrl, media -> repo.invite(host.roomId(), member.id, media, new RoomRepository.Result<SeatResponse>() {
            @Override public void onSuccess(SeatResponse data) {
                toast(activity.getString(R.string.invite_sent));
                host.onInviteSent(member.id);
            }
            @Override public void onError(String message) { toast(message); }
        }));
    }

    /** Accept/reject. Own invitations are answered through the invite endpoint; seat
     *  requests through approve/reject. */
    private void decide(SeatRequestItem request, boolean approve) {
        // Only the viewer's own invitations go through respondToInvite. Every other item goes to
        // approveRequest or rejectRequest, and WaitHolder only shows the buttons on invitations
        // marked isMine, so in practice only seat requests reach the second path.
        if (request.isInvite() && request.isMine) {
            repo.respondToInvite(host.roomId(), request.id, approve, new RoomRepository.Result<SeatResponse>() {
                @Override public void onSuccess(SeatResponse data) {
                    host.onRosterChanged();
                    refresh();
                }
                @Override public void onError(String message) { toast(message); }
            });
            return;
        }
        // Approve and reject share this callback: on success the host is told the roster changed
        // and the current tab reloads.
        RoomRepository.Result<SeatResponse> cb = new RoomRepository.Result<SeatResponse>() {
            @Override public void onSuccess(SeatResponse data) { host.onRosterChanged(); refresh(); }
            @Override public void onError(String message) { toast(message); }
        };
        if (approve) {
            repo.approveRequest(host.roomId(), request.id, cb);
        } else {
            repo.rejectRequest(host.roomId(), request.id, cb);
        }
    }

    private void toast(String message) {
        // Null or empty error messages produce no toast.
        if (message != null && !message.isEmpty()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /** Runs a seat action: on success notifies the host, then applies the returned
     *  seats to the open sheet, or reloads the current tab if none came back. */
    private void seatAction(SeatCall call) {
        // The host is told about the roster change even when the sheet is closed or on another
        // tab. When the reply includes seats, they replace the Live list directly; otherwise
        // refresh() on Live rebuilds it from host.seats().
        call.run(new RoomRepository.Result<SeatResponse>() {
            @Override public void onSuccess(SeatResponse data) {
                host.onRosterChanged();
                if (!isShowing() || tab != TAB_LIVE) return;
                if (data != null && data.seats != null) applyLiveSeats(data.seats);
                else refresh();
            }
            @Override public void onError(String message) { toast(message); }
        });
    }

    /**
     * Wraps a single repository call so mute, kick and spotlight can share the success and error
     * handling in seatAction.
     */
    private interface SeatCall { void run(RoomRepository.Result<SeatResponse> cb); }

    /** Fills the "Live" tab from a fresh seat roster (only occupied seats are listed). */
    private void applyLiveSeats(List<Seat> seats) {
        // Empty seats are skipped; for example, a roster of 8 seats with 3 occupied gives 3 rows,
        // and 0 occupied shows the "no one on live" text.
        onSeat.clear();
        for (Seat s : seats) if (!s.isEmpty()) onSeat.add(s);
        adapter.notifyDataSetChanged();
        showEmpty(onSeat.isEmpty(), R.string.no_one_on_live);
    }

    private void confirmKick(Seat seat) {
        // A seat with no user has no name to show and nobody to remove, so no dialog opens.
        if (seat.user == null) return;
        new RoomConfirmDialog(activity)
                .avatar(seat.user.avatarUrl)
                .title(activity.getString(R.string.remove_from_live))
                .message(activity.getString(R.string.remove_from_live_message, seat.user.name))
                .buttons(activity.getString(R.string.remove), activity.getString(R.string.cancel))
                .onConfirm(() -> seatAction(cb -> repo.kickSeat(host.roomId(), seat.index, cb)))
                .show();
    }

    /** Confirm removing a moderator — shown from the admins tab for anyone who can
     *  demote; uses the setAdmin endpoint. */
    private void confirmRemoveAdmin(RoomMember member) {
        // On confirmation the role is removed with setAdmin(false); the host is notified with the
        // user id, and refresh() reloads the Admins tab from the server.
        new RoomConfirmDialog(activity)
                .avatar(member.avatarUrl)
                .title(activity.getString(R.string.remove_admin_title))
                .message(activity.getString(R.string.remove_admin_message, member.name))
                .buttons(activity.getString(R.string.remove), activity.getString(R.string.close))
                .onConfirm(() -> repo.setAdmin(host.roomId(), member.id, false, new RoomRepository.Result<SetAdminResponse>() {
                    @Override public void onSuccess(SetAdminResponse data) {
                        host.onAdminChanged(member.id, false);
                        refresh();
                    }
                    @Override public void onError(String message) { toast(message); }
                }))
                .show();
    }

    /* ---------------- adapter ---------------- */

    private final Adapter adapter = new Adapter();

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Every row has the same type as the current tab, so switching tabs makes RecyclerView
         * create holders of the new kind instead of reusing the old ones.
         */
        @Override public int getItemViewType(int position) { return tab; }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int tabType) {
            LayoutInflater in = LayoutInflater.from(parent.getContext());
            // Views and Admins share the member row layout; the holder decides which button to
            // show.
            if (tabType == TAB_VIEWS || tabType == TAB_ADMINS) {
                return new MemberHolder(in.inflate(R.layout.item_views_member, parent, false));
            } else if (tabType == TAB_LIVE) {
                return new LiveHolder(in.inflate(R.layout.item_views_live, parent, false));
            }
            return new WaitHolder(in.inflate(R.layout.item_views_waiting, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The holder's class, which came from the tab at creation time, picks which cache and
            // which bind to use.
            if (holder instanceof MemberHolder) {
                boolean adminsTab = tab == TAB_ADMINS;
                ((MemberHolder) holder).bind((adminsTab ? admins : members).get(position), adminsTab);
            } else if (holder instanceof LiveHolder) {
                // The first live seat gets no spotlight button.
                boolean hostSeat = position == 0;
                ((LiveHolder) holder).bind(onSeat.get(position), hostSeat);
            } else {
                ((WaitHolder) holder).bind(requests.get(position));
            }
        }

        @Override
        public int getItemCount() {
            // Each count comes from the current tab's cache; any tab value not matched here counts
            // waiting requests.
            if (tab == TAB_VIEWS) return members.size();
            if (tab == TAB_ADMINS) return admins.size();
            if (tab == TAB_LIVE) return onSeat.size();
            return requests.size();
        }
    }

    private class MemberHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatar;
        final TextView name, idText;
        final View call;
        MemberHolder(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.memberAvatarId);
            name = v.findViewById(R.id.memberNameId);
            idText = v.findViewById(R.id.memberIdId);
            call = v.findViewById(R.id.memberCallId);
        }
        /**
         * Listeners and visibility are set again on every bind, because recycled holders still
         * carry the previous member's state.
         */
        void bind(RoomMember m, boolean inAdminsTab) {
            name.setText(m.name);
            idText.setText(activity.getString(R.string.id_prefix, m.shownId()));
            Glide.with(avatar).load(m.avatarUrl)
                    .placeholder(R.drawable.sample_profile_img)
                    .error(R.drawable.sample_profile_img)
                    .into(avatar);
            MonitorState monitor = host.monitor();
            if (inAdminsTab) {
                // Red trash on moderators, for the host or anyone allowed to set admins.
                boolean canRemove = host.amHost() || (monitor != null && monitor.canSetAdmin);
                call.setVisibility(canRemove ? View.VISIBLE : View.GONE);
                call.setOnClickListener(v -> confirmRemoveAdmin(m));
            } else {
                // Calling needs host status or manage-seat power; kick/block power alone, which
                // counts for canControl(), does not show the call button.
                boolean canCall = host.amHost() || (monitor != null && monitor.canManageSeat);
                // The room owner gets no call button.
                boolean owner = m.isOwner;
                call.setVisibility(canCall && !owner ? View.VISIBLE : View.GONE);
                call.setOnClickListener(v -> callUser(m));
            }
            // Tapping the row reports a click on this member.
            itemView.setOnClickListener(v -> host.onMemberClick(m.id));
        }
    }

    /** Live tab row: avatar + name/ID, and for moderators the mic toggle, remove
     *  (kick with a confirm) and spotlight actions. */
    private class LiveHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatar;
        final TextView name, idText;
        final View actions;
        final ImageView mic, kick, spotlight;
        LiveHolder(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.liveAvatarId);
            name = v.findViewById(R.id.liveNameId);
            idText = v.findViewById(R.id.liveIdId);
            actions = v.findViewById(R.id.liveActionsId);
            mic = v.findViewById(R.id.liveMicId);
            kick = v.findViewById(R.id.liveKickId);
            spotlight = v.findViewById(R.id.liveSpotlightId);
        }
        void bind(Seat s, boolean hostSeat) {
            if (s.user == null) return;
            name.setText(s.user.name);
            idText.setText(activity.getString(R.string.id_prefix, s.user.shownId()));
            Glide.with(avatar).load(s.user.avatarUrl)
                    .placeholder(R.drawable.sample_profile_img)
                    .error(R.drawable.sample_profile_img)
                    .into(avatar);
            itemView.setOnClickListener(v -> host.onMemberClick(s.user.id));
            // canControl() is checked on each bind, so a change to the monitor's permissions shows
            // up the next time rows are bound.
            actions.setVisibility(canControl() ? View.VISIBLE : View.GONE);
            if (!canControl()) return;
            // On the owner's seat the mic needs manage-seat power and kick is never offered.
            boolean ownerSeat = s.user.id != null && s.user.id.equals(host.ownerId());
            boolean canMic = host.monitor() != null && host.monitor().canManageSeat;
            // For example, a host whose monitor is null sees no mic button on the owner's seat,
            // because canMic is false, but still sees it on every other seat.
            mic.setVisibility(ownerSeat && !canMic ? View.GONE : View.VISIBLE);
            kick.setVisibility(ownerSeat ? View.GONE : View.VISIBLE);
            // Spotlight is offered only to the host or a manage-seat moderator.
            boolean canPin = host.amHost() || (host.monitor() != null && host.monitor().canManageSeat);
            spotlight.setVisibility(!hostSeat && canPin ? View.VISIBLE : View.GONE);
            // Mic toggle: live mic (tap to mute) or muted mic (tap to unmute).
            boolean muted = s.isMuted;
            mic.setImageResource(muted ? R.drawable.mute_image : R.drawable.mic_image);
            mic.setBackgroundResource(muted ? R.drawable.views_action_off_bg : R.drawable.views_action_on_bg);
            // The request sends the opposite of the state at bind time, and the new state appears
            // when seatAction applies the returned seats.
            mic.setOnClickListener(v -> seatAction(cb -> repo.muteSeat(host.roomId(), s.index, !s.isMuted, cb)));
            kick.setOnClickListener(v -> confirmKick(s));
            spotlight.setOnClickListener(v -> seatAction(cb -> repo.setSpotlight(host.roomId(), s.index, cb)));
        }
    }

    private class WaitHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatar;
        final TextView name, idText, kind;
        final View actions;
        final ImageView accept, reject;
        WaitHolder(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.waitAvatarId);
            name = v.findViewById(R.id.waitNameId);
            idText = v.findViewById(R.id.waitIdId);
            kind = v.findViewById(R.id.waitKindId);
            actions = v.findViewById(R.id.waitActionsId);
            accept = v.findViewById(R.id.waitAcceptId);
            reject = v.findViewById(R.id.waitRejectId);
        }
        void bind(SeatRequestItem r) {
            // When a request has no user, the text fields are blank and Glide is given a null URL,
            // which falls back to the placeholder or error image.
            name.setText(r.user != null ? r.user.name : "");
            idText.setText(r.user != null ? activity.getString(R.string.id_prefix, r.user.shownId()) : "");
            // The label tells an invitation apart from a seat request, using the same isInvite()
            // check that decide() relies on.
            kind.setText(r.isInvite() ? R.string.waiting_invite : R.string.waiting_request);
            Glide.with(avatar).load(r.user != null ? r.user.avatarUrl : null)
                    .placeholder(R.drawable.sample_profile_img)
                    .error(R.drawable.sample_profile_img)
                    .into(avatar);
            // Requests are decided by moderators; invitations only when they are mine.
            boolean actionable = r.isInvite() ? r.isMine : canControl();
            // Both buttons always get listeners; only the visibility of the actions container
            // controls whether they can be used.
            actions.setVisibility(actionable ? View.VISIBLE : View.GONE);
            accept.setOnClickListener(v -> decide(r, true));
            reject.setOnClickListener(v -> decide(r, false));
        }
    }
}
