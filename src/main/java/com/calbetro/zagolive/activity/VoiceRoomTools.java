/*
 * Builds the voice room's tool menus and dialogs on top of the activity's shared state: seats,
 * details, adminIds, api, repo and chat. show() lists tools by role, and onTool sends the tapped
 * action id to the matching sheet. Every sheet and dialog is made by sheet() or dialog(). Server
 * changes go through activity.call or activity.repo; room edits then refresh details and send
 * SIG_ROOM over chat so others reload. seatAdapter exists only while the mic-seat sheet is open,
 * so onSeatsChanged and onSpeaking reach it only then.
 */
package com.calbetro.zagolive.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.AdminsAdapter;
import com.calbetro.zagolive.adaptar.DecorItemAdapter;
import com.calbetro.zagolive.adaptar.ToolsGridAdapter;
import com.calbetro.zagolive.custom.SvipDetailView;
import com.calbetro.zagolive.fragment.StoreBottomSheetDialogFragment;
import com.calbetro.zagolive.fragment.SvipPrivilegeFragment;
import com.calbetro.zagolive.model.ToolItem;
import com.calbetro.zagolive.model.UserDecorItem;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.network.room.model.MicConfigResponse;
import com.calbetro.zagolive.network.room.model.SearchUserItem;
import com.calbetro.zagolive.network.room.model.SvipTierModel;
import com.calbetro.zagolive.network.room.model.TagResponse;
import com.calbetro.zagolive.network.room.model.VoiceRoomRequest;
import com.calbetro.zagolive.room.ChatMessage;
import com.calbetro.zagolive.room.RoomRepository;
import com.calbetro.zagolive.room.SeatAdapter;
import com.calbetro.zagolive.room.ViewsSheet;
import com.calbetro.zagolive.utils.Constants;
import com.calbetro.zagolive.utils.DecorationManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The voice room's tools and its sheets: the tools grid, a seat's actions, mic seats, seat
 * requests and invitations, admins, announcement, tags, the room lock, owned themes and chat
 * bubbles, SVIP, the store, team PK, sharing, and leaving.
 */
class VoiceRoomTools {

    private final Voice_room_Activity activity;
    /** The mic-seat sheet's seats while it is open. */
    private SeatAdapter seatAdapter;
    /**
     * Filled by showSvip; showSvipPrivilege hands a copy to the panel, and the list is empty until
     * the tiers arrive.
     */
    private List<SvipTierModel> svipList = new ArrayList<>();
    /**
     * The latest SVIP sheet, kept so showSvipPrivilege can dismiss it before opening the panel.
     */
    private Dialog svipSheet;

    VoiceRoomTools(Voice_room_Activity activity) {
        this.activity = activity;
    }

    /** The tools grid; the host and admins get the room's management tools too. */
    void show() {
        // Moderator tools come first, then host tools, then the ones everyone gets; each actionId
        // string must match a case in onTool.
        List<ToolItem> items = new ArrayList<>();
        if (activity.amModerator()) {
            items.add(new ToolItem(R.drawable.mic_image, activity.getString(R.string.set_seats), "seats"));
            items.add(new ToolItem(R.drawable.seat_cell_bg, activity.getString(R.string.mic_seats), "mics"));
            items.add(new ToolItem(R.drawable.chat_official_announcement_icon, activity.getString(R.string.announcement), "announcement"));
            items.add(new ToolItem(R.drawable.tab_pill_selected, activity.getString(R.string.tag), "tags"));
            items.add(new ToolItem(R.drawable.profile_host_center_icon, activity.getString(R.string.admins), "admins"));
        }
        if (activity.amHost()) {
            // The room counts as locked only when roomLocked is exactly "1"; with no details
            // loaded, the tile offers to lock.
            boolean locked = activity.details != null && "1".equals(activity.details.roomLocked);
            items.add(new ToolItem(R.drawable.room_lock_icon,
                    activity.getString(locked ? R.string.unlock_room : R.string.lock_room), "lock"));
            items.add(new ToolItem(R.drawable.all_semple_image_2, activity.getString(R.string.room_themes), "themes"));
            items.add(new ToolItem(R.drawable.pk_seat_num_red, activity.getString(R.string.team_pk), "pk"));
        }
        items.add(new ToolItem(R.drawable.anim_music_playing_bars, activity.getString(R.string.music), "music"));
        items.add(new ToolItem(R.drawable.chat_image, activity.getString(R.string.chat_bubbles), "bubbles"));
        items.add(new ToolItem(R.drawable.ic_empty_store, activity.getString(R.string.store), "store"));
        items.add(new ToolItem(R.drawable.svip_header_image, activity.getString(R.string.svip), "svip"));
        items.add(new ToolItem(R.drawable.img_placeholder, activity.getString(R.string.share), "share"));
        items.add(new ToolItem(R.drawable.my_task_semple_image_1, activity.getString(R.string.games), "games"));
        BottomSheetDialog d = sheet(R.layout.bottom_sheet_basic_tools);
        RecyclerView grid = d.findViewById(R.id.basicToolsRecycler);
        grid.setLayoutManager(new GridLayoutManager(activity, 4));
        grid.setAdapter(new ToolsGridAdapter(activity, items, item -> {
            // The grid closes before the action runs, so the next sheet doesn't open on top of it.
            d.dismiss();
            onTool(item.actionId);
        }));
        d.show();
    }

    private void onTool(String id) {
        switch (id) {
            // The "seats" tool and a seat's invite row both open ViewsSheet with viewsHost.
            case "seats": new ViewsSheet(activity, viewsHost).show(); break;
            case "mics": showMicSeats(); break;
            case "announcement": editAnnouncement(); break;
            case "tags": showTags(); break;
            case "admins": showAdmins(); break;
            case "lock": lockRoom(); break;
            case "themes": showDecor("theme", R.string.room_themes); break;
            case "bubbles": showDecor("chat_bubble", R.string.chat_bubbles); break;
            case "pk": showTeamPk(); break;
            case "music": activity.music.show(); break;
            case "store": new StoreBottomSheetDialogFragment().show(activity.getSupportFragmentManager(), "store"); break;
            case "svip": showSvip(); break;
            case "share": share(); break;
            // "games" has no case, so it lands here along with any unknown id.
            default: activity.toast(activity.getString(R.string.coming_soon)); break;
        }
    }

    // ─── seats ────────────────────────────────────────────────────────────────

    /** What can be done with a seat: on an empty one, the own one, or someone's as host or admin. */
    void seatSheet(RoomModels.Seat s) {
        List<String> labels = new ArrayList<>();
        List<Runnable> runs = new ArrayList<>();
        // An empty unlocked seat offers take, lock and invite; a locked empty seat offers only
        // unlock.
        if (s.user == null) {
            if (!s.isLocked) add(labels, runs, activity.getString(R.string.take_the_mic), () -> activity.takeSeat(s.index));
            add(labels, runs, activity.getString(s.isLocked ? R.string.unlock_seat : R.string.lock_seat), () -> activity.toggleLock(s.index));
            if (!s.isLocked) add(labels, runs, activity.getString(R.string.invite_to_mic), () -> new ViewsSheet(activity, viewsHost).show());
        } else if (s.user.id.equals(activity.myId)) {
            // Offers unmute when the seat is self-muted or muted by a moderator, and mute
            // otherwise.
            add(labels, runs, activity.getString(s.isSelfMuted || s.isMuted ? R.string.unmute_the_mic : R.string.mute_the_mic), activity::toggleMic);
            add(labels, runs, activity.getString(R.string.seat_emoji), () -> activity.gifts.showEmoji());
            add(labels, runs, activity.getString(R.string.leave_seat), activity::leaveSeat);
        } else {
            add(labels, runs, activity.getString(R.string.view_profile), () -> activity.showProfile(s.user.id));
            add(labels, runs, activity.getString(s.isMuted ? R.string.unmute_seat : R.string.mute_seat), () -> activity.toggleSeatMute(s.index));
            add(labels, runs, activity.getString(R.string.remove_from_seat), () -> activity.kick(s));
            if (activity.amHost()) {
                // The admin label and the toggle's target value are read when the sheet is built;
                // a change made elsewhere later isn't seen here.
                boolean admin = activity.adminIds.contains(s.user.id);
                add(labels, runs, activity.getString(admin ? R.string.remove_admin : R.string.set_as_administrator),
                        () -> setAdmin(s.user.id, !admin));
            }
            add(labels, runs, activity.getString(R.string.send_gifts), () -> activity.gifts.showSheet(s.user.id));
        }
        // An empty seat is titled by its 1-based number, so seat index 0 shows as seat 1.
        actions(s.user != null ? s.user.name : activity.getString(R.string.seat_number_n, s.index + 1), labels, runs);
    }

    /**
     * Keeps labels and runs the same length, so actions() can pair them by position.
     */
    private static void add(List<String> labels, List<Runnable> runs, String label, Runnable run) {
        labels.add(label);
        runs.add(run);
    }

    void onSeatsChanged() {
        if (seatAdapter != null) seatAdapter.submit(activity.seats);
    }

    void onSpeaking(Set<Integer> uids) {
        if (seatAdapter != null) seatAdapter.setSpeaking(uids);
    }

    /** The seats as they stand, and the mic-seat packs the host can open. */
    private void showMicSeats() {
        BottomSheetDialog d = sheet(R.layout.bottom_sheet_mic_num_manage);
        RecyclerView grid = d.findViewById(R.id.micSeatsGridId);
        grid.setLayoutManager(new GridLayoutManager(activity, 4));
        // Tapping a seat in the grid closes this sheet and opens that seat's action sheet.
        seatAdapter = new SeatAdapter(seat -> {
            d.dismiss();
            seatSheet(seat);
        });
        grid.setAdapter(seatAdapter);
        seatAdapter.submit(activity.seats);
        // Cleared on dismiss, so later seat and speaking updates stop reaching a closed sheet.
        d.setOnDismissListener(x -> seatAdapter = null);
        LinearLayout packs = d.findViewById(R.id.micPacksId);
        activity.call(activity.api.getMicConfigs(activity.getRoomId()), r -> {
            for (MicConfigResponse.MicConfigData c : r.data) {
                // Each pack row reads as open when unlocked; otherwise it shows free when isFree
                // is 1, or else the diamond price.
                TextView row = row(packs, activity.getString(R.string.mic_pack_row, c.micCount,
                        c.isUnlocked == 1 ? activity.getString(R.string.mic_pack_open)
                                : c.isFree == 1 ? activity.getString(R.string.free) : String.valueOf(c.diamondPrice)));
                // Only the host can tap a pack that isn't unlocked yet, free packs included, to
                // buy it.
                if (c.isUnlocked == 0 && activity.amHost()) row.setOnClickListener(v -> buyMics(d, c.micCount));
            }
        });
        d.show();
    }

    private void buyMics(Dialog d, int count) {
        VoiceRoomRequest req = new VoiceRoomRequest();
        req.roomId = activity.getRoomId();
        // The pack's mic count is sent as a string total; on success the mic sheet closes and the
        // seats are reloaded.
        req.totalMics = String.valueOf(count);
        activity.call(activity.api.purchaseMicCount(req), r -> {
            d.dismiss();
            activity.toast(r.message);
            activity.seatsChanged();
        });
    }

    /** An invitation to a seat came: the invited user takes it or turns it down. */
    void showMicInvitation() {
        // Shows the first pending request that is an invite addressed to this user; errors are
        // ignored, so the user sees nothing.
        activity.repo.listRequests(activity.getRoomId(), new RoomRepository.Result<RoomModels.SeatRequestListResponse>() {
            @Override public void onSuccess(RoomModels.SeatRequestListResponse r) {
                for (RoomModels.SeatRequestItem q : r.requests) {
                    if (q.isInvite() && q.isMine) {
                        invitation(q);
                        return;
                    }
                }
            }
            @Override public void onError(String message) {}
        });
    }

    private void invitation(RoomModels.SeatRequestItem q) {
        Dialog d = dialog(R.layout.dialog_mic_invitation);
        d.findViewById(R.id.micInviteAcceptId).setOnClickListener(v -> {
            d.dismiss();
            // Accepting passes the activity's seat result handler; declining passes no callback.
            // Either way a reply goes out over chat.
            activity.repo.respondToInvite(activity.getRoomId(), q.id, true, activity.seatResult());
            activity.chat.sendInviteReply(true);
        });
        d.findViewById(R.id.micInviteDeclineId).setOnClickListener(v -> {
            d.dismiss();
            activity.repo.respondToInvite(activity.getRoomId(), q.id, false, null);
            activity.chat.sendInviteReply(false);
        });
        d.show();
    }

    /** Seat requests, invitations, the audience to call up and the seated, as RoomApi has them. */
    private final ViewsSheet.Host viewsHost = new ViewsSheet.Host() {
        @Override public boolean amHost() { return activity.amHost(); }
        // Without loaded details, the user is treated as not an admin.
        @Override public boolean amAdmin() { return activity.details != null && activity.details.imAdmin; }
        @Override public boolean amOnSeat() { return activity.mySeat() != null; }
        @Override public String roomId() { return activity.getRoomId(); }
        @Override public String ownerId() { return activity.ownerId(); }
        @Override public RoomModels.MonitorState monitor() { return null; }
        @Override public List<RoomModels.Seat> seats() { return activity.seats; }
        @Override public void onRequestSent() { activity.chat.sendSeatRequest(); }
        @Override public void onInviteSent(String userId) { activity.chat.sendSignal(ChatMessage.SIG_INVITE, userId); }
        @Override public void onRosterChanged() { activity.seatsChanged(); }
        @Override public void onMemberClick(String userId) { activity.showProfile(userId); }
        @Override public void onLeaveSeat() { activity.leaveSeat(); }
        @Override public boolean audioOnlyRoom() { return true; }
        @Override public void onAdminChanged(String userId, boolean isAdmin) { activity.adminsChanged(); }
    };

    // ─── admins ───────────────────────────────────────────────────────────────

    private void setAdmin(String userId, boolean admin) {
        // The activity's base request body, plus the target user.
        Map<String, Object> body = activity.body(-1);
        body.put("user_id", userId);
        // Chooses add or remove by the flag; on success it toasts the server's message and tells
        // the activity the admins changed.
        activity.call(admin ? activity.api.addRoomAdmin(body) : activity.api.removeRoomAdmin(body), r -> {
            activity.toast(r.message);
            activity.adminsChanged();
        });
    }

    private void showAdmins() {
        BottomSheetDialog d = sheet(R.layout.bottom_sheet_admins);
        d.findViewById(R.id.btnBackAdmins).setOnClickListener(v -> d.dismiss());
        RecyclerView list = d.findViewById(R.id.adminsRecyclerView);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter gets the host flag; removing an admin closes the sheet before the request is
        // sent.
        AdminsAdapter adapter = new AdminsAdapter(activity, activity.amHost(), new AdminsAdapter.OnAdminActionListener() {
            @Override public void onRemoveAdmin(SearchUserItem admin) {
                d.dismiss();
                setAdmin(admin.getUsers().getUserId(), false);
            }
            @Override public void onAccessSettings(SearchUserItem admin) {
                activity.toast(activity.getString(R.string.admin_powers));
            }
        });
        list.setAdapter(adapter);
        activity.call(activity.api.getRoomAdmins(activity.getRoomId()), r -> {
            adapter.updateData(r.getData());
            // Shows the empty view when the room has no admins.
            d.findViewById(R.id.adminsEmptyId).setVisibility(r.getData().isEmpty() ? View.VISIBLE : View.GONE);
        });
        d.show();
    }

    // ─── announcement, tags ───────────────────────────────────────────────────

    private void editAnnouncement() {
        Dialog d = dialog(R.layout.dialog_edit_announcement);
        EditText input = d.findViewById(R.id.announcementInputId);
        if (activity.details != null) input.setText(activity.details.announcement);
        d.findViewById(R.id.btnCancelAnnouncement).setOnClickListener(v -> d.dismiss());
        d.findViewById(R.id.btnConfirmAnnouncement).setOnClickListener(v -> {
            VoiceRoomRequest req = new VoiceRoomRequest();
            // Trimmed but sent even if empty, which clears the announcement.
            req.announcement = input.getText().toString().trim();
            update(req, d);
        });
        d.show();
    }

    /** Saves the room's changed fields, then the others reload the room. */
    private void update(VoiceRoomRequest req, Dialog d) {
        // The room id is filled here, so callers only set the fields they change.
        req.roomId = activity.getRoomId();
        activity.call(activity.api.updateVoiceRoom(req), r -> {
            d.dismiss();
            activity.toast(r.message);
            // Reloads this user's details, then signals the room so the others reload too.
            activity.refreshDetails();
            activity.chat.sendSignal(Voice_room_Activity.SIG_ROOM, null);
        });
    }

    private void showTags() {
        BottomSheetDialog d = sheet(R.layout.bottom_sheet_tags);
        LinearLayout list = d.findViewById(R.id.tagsListId);
        // A one-element array, so the click lambdas can change the chosen tag; nothing is saved
        // until Update is tapped.
        String[] chosen = {activity.details != null ? activity.details.roomTag : null};
        d.findViewById(R.id.btnCancelTags).setOnClickListener(v -> d.dismiss());
        d.findViewById(R.id.btnUpdateTags).setOnClickListener(v -> {
            VoiceRoomRequest req = new VoiceRoomRequest();
            req.roomTag = chosen[0];
            update(req, d);
        });
        activity.call(activity.api.getActiveTags("voice_room"), r -> {
            for (TagResponse.TagData t : r.data) {
                TextView row = row(list, t.tagName);
                // Preselects the room's current tag when the list arrives.
                row.setSelected(t.tagName.equals(chosen[0]));
                row.setOnClickListener(v -> {
                    chosen[0] = t.tagName;
                    // Only the tapped row stays selected; every other child row is deselected.
                    for (int i = 0; i < list.getChildCount(); i++) list.getChildAt(i).setSelected(list.getChildAt(i) == v);
                });
            }
        });
        d.show();
    }

    // ─── room lock ────────────────────────────────────────────────────────────

    /** Unlocks a locked room; locking needs a bought room lock, then a password. */
    private void lockRoom() {
        // A locked room unlocks straight away, without checking that a lock is owned.
        if (activity.details != null && "1".equals(activity.details.roomLocked)) {
            setLocked(false);
            return;
        }
        activity.call(activity.api.getMyRoomLock(), r -> {
            // Without a bought lock, the store opens instead of the password dialog.
            if (!r.getHasLock()) {
                activity.toast(activity.getString(R.string.buy_room_lock_first));
                new StoreBottomSheetDialogFragment().show(activity.getSupportFragmentManager(), "store");
                return;
            }
            // The password is saved first; the room is marked locked only after that update
            // succeeds, and cancelling does nothing.
            askPassword(true, code -> {
                VoiceRoomRequest req = new VoiceRoomRequest();
                req.roomId = activity.getRoomId();
                req.roomPassword = code;
                activity.call(activity.api.updateVoiceRoom(req), x -> setLocked(true));
            }, () -> {});
        });
    }

    private void setLocked(boolean locked) {
        activity.repo.lockRoom(activity.getRoomId(), locked, new RoomRepository.Result<RoomModels.LockRoomResponse>() {
            @Override public void onSuccess(RoomModels.LockRoomResponse r) {
                activity.toast(activity.getString(locked ? R.string.room_locked : R.string.room_unlocked));
                activity.refreshDetails();
                activity.chat.sendSignal(Voice_room_Activity.SIG_ROOM, null);
            }
            @Override public void onError(String message) { activity.toast(message); }
        });
    }

    /** The room password: set by the host, or asked of someone entering a locked room. */
    void askPassword(boolean setting, Consumer<String> onCode, Runnable onCancel) {
        Dialog d = dialog(R.layout.dialog_lock_room);
        // Not cancelable, so only the two buttons close it and onCancel runs only from Cancel.
        d.setCancelable(false);
        ((TextView) d.findViewById(R.id.lockTitleTextId)).setText(setting ? R.string.set_room_password : R.string.room_is_locked);
        EditText input = d.findViewById(R.id.lockPasswordId);
        d.findViewById(R.id.lockCancelId).setOnClickListener(v -> {
            d.dismiss();
            onCancel.run();
        });
        d.findViewById(R.id.lockConfirmId).setOnClickListener(v -> {
            String code = input.getText().toString().trim();
            // An empty or blank entry keeps the dialog open and calls nothing.
            if (code.isEmpty()) return;
            d.dismiss();
            onCode.accept(code);
        });
        d.show();
    }

    // ─── decorations, SVIP, store, PK, share ──────────────────────────────────

    /** The user's own themes or chat bubbles, each to use or take off. */
    private void showDecor(String category, int title) {
        BottomSheetDialog d = sheet(R.layout.bottom_sheet_my_themes);
        ((TextView) d.findViewById(R.id.myThemesTitleId)).setText(title);
        RecyclerView list = d.findViewById(R.id.myThemesListId);
        list.setLayoutManager(new LinearLayoutManager(activity));
        List<UserDecorItem> items = new ArrayList<>();
        DecorItemAdapter adapter = new DecorItemAdapter(activity, items, new DecorItemAdapter.OnItemInteractionListener() {
            @Override public void onPreviewClick(UserDecorItem item) {
                // Previews only SVGA items, as a full-screen overlay.
                if (item.isSvga()) DecorationManager.showFullScreenOverlay(activity, item.getAbsoluteImageUrl(), 1);
            }
            @Override public void onUseClick(UserDecorItem item, int position) {
                Map<String, Object> body = new HashMap<>();
                body.put("user_item_id", item.getId());
                // Asks for the opposite status, 0 for an active item and 1 otherwise; the local
                // item flips only after the server accepts.
                body.put("status", item.isActive() ? 0 : 1);
                activity.call(activity.api.updateDecorStatus(body), r -> {
                    item.setActive(item.isActive() ? 0 : 1);
                    list.getAdapter().notifyItemChanged(position);
                    activity.toast(r.message);
                });
            }
        });
        list.setAdapter(adapter);
        activity.call(activity.api.getInventoryList(category), r -> {
            // Null data counts as an empty inventory, so the empty view shows.
            if (r.getData() != null) items.addAll(r.getData());
            adapter.notifyDataSetChanged();
            d.findViewById(R.id.myThemesEmptyId).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        });
        d.show();
    }

    /** The SVIP tiers' privileges; a tapped one opens over the room. */
    private void showSvip() {
        svipSheet = sheet(R.layout.bottom_sheet_my_svip_details);
        SvipDetailView view = svipSheet.findViewById(R.id.svipDetailViewId);
        view.setLoading(true);
        activity.call(activity.api.getAllSvip(), r -> {
            // Null data becomes an empty list; the first tier is shown, and the third argument
            // turns loading off if the call fails.
            svipList = r.getData() != null ? r.getData() : new ArrayList<>();
            if (!svipList.isEmpty()) view.bindData(svipList.get(0));
            else view.setLoading(false);
        }, () -> view.setLoading(false));
        svipSheet.show();
    }

    void showSvipPrivilege(int index) {
        if (svipSheet != null) svipSheet.dismiss();
        // Passes a copy of the tiers and the tapped index to the privilege panel.
        activity.showPanel(SvipPrivilegeFragment.newInstance(index, new ArrayList<>(svipList)));
    }

    private void showTeamPk() {
        BottomSheetDialog d = sheet(R.layout.bottom_sheet_team_pk);
        d.findViewById(R.id.closeTeamPkId).setOnClickListener(v -> d.dismiss());
        d.findViewById(R.id.btnStartPkId).setOnClickListener(v -> {
            Map<String, Object> body = activity.body(-1);
            // Starts a PK with a fixed duration value of 5; the result message is toasted and
            // broadcast as a system message.
            body.put("duration", 5);
            activity.call(activity.api.startPk(body), r -> {
                d.dismiss();
                activity.toast(r.message);
                activity.chat.broadcastSystemMessage(r.message);
            });
        });
        // The cancel button ends a running PK instead of only closing the sheet.
        d.findViewById(R.id.btnCancelPkId).setOnClickListener(v -> activity.call(activity.api.endPk(activity.body(-1)), r -> {
            d.dismiss();
            activity.toast(r.message);
            activity.chat.broadcastSystemMessage(r.message);
        }));
        d.show();
    }

    private void share() {
        String name = activity.details != null ? activity.details.roomName : "";
        // For room id "42", the link is SHARE_BASE_URL followed by "?vr=42"; a missing room name
        // becomes "".
        String link = Constants.SHARE_BASE_URL + "?vr=" + activity.getRoomId();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_room_subject))
                .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_room_text, name, link));
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
    }

    /** Leave, or keep the room going in the floating window, or stay. */
    void confirmExit() {
        Dialog d = dialog(R.layout.dialog_exit_voice_rom);
        // Three outcomes: leave the room, minimize and go home, or close the dialog and stay.
        d.findViewById(R.id.exitLeaveId).setOnClickListener(v -> {
            d.dismiss();
            activity.leaveRoom();
        });
        d.findViewById(R.id.exitMinimizeId).setOnClickListener(v -> {
            d.dismiss();
            activity.minimizeAndGoHome();
        });
        d.findViewById(R.id.exitCancelId).setOnClickListener(v -> d.dismiss());
        d.show();
    }

    // ─── building blocks ──────────────────────────────────────────────────────

    /** A sheet of tappable rows under a title. */
    private void actions(String title, List<String> labels, List<Runnable> runs) {
        BottomSheetDialog d = sheet(R.layout.bottom_sheet_seat_settings);
        ((TextView) d.findViewById(R.id.seatSettingsTitleId)).setText(title);
        d.findViewById(R.id.btnBackSeatSettings).setOnClickListener(v -> d.dismiss());
        LinearLayout list = d.findViewById(R.id.seatSettingsActionsId);
        // Rows are made in label order; each row closes the sheet first, then runs the action at
        // the same index.
        for (int i = 0; i < labels.size(); i++) {
            Runnable run = runs.get(i);
            row(list, labels.get(i)).setOnClickListener(v -> {
                d.dismiss();
                run.run();
            });
        }
        d.show();
    }

    private TextView row(LinearLayout list, String text) {
        // Inflating against the list with attachToRoot false applies the parent's layout params;
        // the row is added by hand just after.
        TextView row = (TextView) LayoutInflater.from(activity).inflate(R.layout.item_sheet_row, list, false);
        row.setText(text);
        list.addView(row);
        return row;
    }

    BottomSheetDialog sheet(int layout) {
        BottomSheetDialog d = new BottomSheetDialog(activity);
        d.setContentView(LayoutInflater.from(activity).inflate(layout, null));
        return d;
    }

    Dialog dialog(int layout) {
        Dialog d = new Dialog(activity);
        d.setContentView(layout);
        if (d.getWindow() != null) {
            // A transparent background (color 0) lets the layout's own shape show; the window is
            // full width and as tall as its content.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return d;
    }
}
