/*
 * A bottom sheet that shows a user's profile, with follow, message and copy-id actions, plus admin
 * and block actions when a RoomContext is attached through inRoom before show. show inflates the
 * layout, wires the buttons, opens the dialog and calls load, which fetches the profile and hands
 * it to bind to fill the views and decide which actions appear. Async callbacks compare the dialog
 * captured at request time with the current one and check isGone, so results for a closed or
 * replaced sheet do not update the views. A shared busy flag is checked before a follow starts or
 * an admin or block confirmation opens.
 */
package com.calbetro.zagolive.room;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.Chat_Activity;
import com.calbetro.zagolive.decoration.DecorationView;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserProfileSheet
{
    public interface OnFollowChanged
    {
        void onFollowChanged(String userId, boolean isFollowing, int followers);
    }

    /**
     * Supplied by the room screen. showActions queries it to decide which moderation buttons
     * appear, and the admin and block callbacks report successful changes back through it.
     */
    public interface RoomContext
    {
        String roomId();

        boolean amHost();

        boolean isRoomOwner(String userId);

        boolean isAdmin(String userId);

        boolean isBlocked(String userId);

        RoomModels.MonitorState monitor();

        void onAdminChanged(String userId, boolean isAdmin);

        void onBlockChanged(String userId, boolean isBlocked);
    }

    private final Activity activity;
    private final UserRepository users;
    private final RoomRepository rooms;
    private final OnFollowChanged followListener;
    /**
     * Replaced on every show. Callbacks capture the value they started with and compare it to this
     * field to tell whether the same sheet is still current.
     */
    private BottomSheetDialog dialog;

    private TextView nameText;
    private TextView idText;
    private TextView diamondText;
    private TextView starText;
    private TextView friendsText;
    private TextView followersText;
    private TextView followText;
    private ImageView followIcon;
    private View followButton;
    private View messageButton;
    private View adminButton;
    private ImageView adminIcon;
    private TextView adminText;
    private View blockButton;
    private TextView blockText;
    private CircleImageView avatar;
    private DecorationView frame;

    private String userId;
    private String shownName;
    private String shownAvatar;
    private int followers;
    private boolean isFollowing;
    /**
     * Set while a follow, admin or block request is running and cleared in both of its callbacks.
     */
    private boolean busy;
    private boolean targetIsAdmin;
    private boolean targetIsBlocked;
    private RoomContext room;

    public UserProfileSheet(Activity activity, OnFollowChanged followListener)
    {
        this.activity = activity;
        this.users = new UserRepository(activity);
        this.rooms = new RoomRepository(activity);
        this.followListener = followListener;
    }

    /**
     * Returns this so it can be chained before show. Without a context, showActions always hides
     * the admin and block buttons.
     */
    public UserProfileSheet inRoom(RoomContext context)
    {
        this.room = context;
        return this;
    }

    public void show(String publicId)
    {
        // Calling show again builds a new view and dialog. The older dialog is not dismissed here,
        // and its pending load result is dropped by the sheet != dialog check.
        userId = publicId;

        View view = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_user_profile, null);
        nameText = view.findViewById(R.id.sheetNameId);
        idText = view.findViewById(R.id.sheetIdTextId);
        diamondText = view.findViewById(R.id.sheetDiamondId);
        starText = view.findViewById(R.id.sheetStarId);
        friendsText = view.findViewById(R.id.sheetFriendsId);
        followersText = view.findViewById(R.id.sheetFollowersId);
        followText = view.findViewById(R.id.sheetFollowTextId);
        followIcon = view.findViewById(R.id.sheetFollowIconId);
        followButton = view.findViewById(R.id.sheetFollowBtnId);
        avatar = view.findViewById(R.id.sheetAvatarId);
        frame = view.findViewById(R.id.sheetFrameId);

        view.findViewById(R.id.sheetIdAreaId).setOnClickListener(v -> copyId());

        messageButton = view.findViewById(R.id.sheetMessageBtnId);
        messageButton.setOnClickListener(v -> openChat());
        followButton.setOnClickListener(v -> toggleFollow());
        // Follow and message stay invisible, but keep their layout space, until bind runs
        // showActions with the loaded relation.
        followButton.setVisibility(View.INVISIBLE);
        messageButton.setVisibility(View.INVISIBLE);

        adminButton = view.findViewById(R.id.sheetAdminBtnId);
        blockButton = view.findViewById(R.id.sheetBlockBtnId);
        adminText = view.findViewById(R.id.sheetAdminTextId);
        adminIcon = view.findViewById(R.id.sheetAdminIconId);
        blockText = view.findViewById(R.id.sheetBlockTextId);
        adminButton.setOnClickListener(v -> confirmAdminChange());
        blockButton.setOnClickListener(v -> confirmBlock());

        dialog = new BottomSheetDialog(activity, R.style.TransparentBottomSheet);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> frame.reset());
        // Transparency is applied in the show listener, once the dialog's views are in place,
        // rather than straight after setContentView.
        dialog.setOnShowListener(d -> makeTransparent(dialog));
        dialog.show();

        load();
    }

    private void makeTransparent(BottomSheetDialog sheet)
    {
        View container = sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (null != container) {
            container.setBackground(null);
            container.setBackgroundColor(0x00000000);
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(container);
            // Skipping the collapsed state and forcing expanded opens the sheet fully, with no
            // peek height. Turning off clipping on the parent lets content drawn past the
            // container's bounds stay visible.
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            if (container.getParent() instanceof ViewGroup) {
                ((ViewGroup)container.getParent()).setClipChildren(false);
                ((ViewGroup)container.getParent()).setClipToPadding(false);
            }
        }
        Window window = sheet.getWindow();
        if (null != window) {
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setDimAmount(0.35f);
        }
    }

    public void dismiss()
    {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void load()
    {
        // This reference lets the callbacks tell whether the dialog they were started for is still
        // the current one.
        final BottomSheetDialog sheet = dialog;
        users.loadUserProfile(userId, new UserRepository.Result<ApiModels.MeResponse>()
        {
            @Override
            public void onSuccess(ApiModels.MeResponse data)
            {
                if (isGone() || sheet != dialog) {
                    return;
                }
                bind(data);
            }

            @Override
            public void onError(String message)
            {
                if (isGone() || sheet != dialog) {
                    return;
                }
                toast(message);
                // A failed load shows the message and closes the sheet, so it never stays open
                // half filled.
                dismiss();
            }
        });
    }

    private void bind(ApiModels.MeResponse data)
    {
        if (null != data.profile) {
            shownName = data.profile.name;
            shownAvatar = data.profile.avatarUrl;
            nameText.setText(data.profile.name);
            Glide.with(activity)
                .load(data.profile.avatarUrl)
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img)
                .into(avatar);
        }
        if (null != data.account) {
            // The short id is preferred. The full account id is used when the short id is null or
            // empty.
            String shown = null != data.account.shortId && !data.account.shortId.isEmpty()
                ? data.account.shortId
                : data.account.id;
            idText.setText(activity.getString(R.string.id_prefix, shown));
        }
        // Diamonds come from the wallet entry keyed "DIAMOND". The star count is derived from the
        // same diamond value, and both are shown in the compact format.
        long diamonds = data.wallet("DIAMOND");
        diamondText.setText(Numbers.compact(diamonds));
        starText.setText(Numbers.compact(Numbers.starsFor(diamonds)));
        ApiModels.Decorations d = data.decorations;
        frame.show(null != d ? d.frame : null);
        ApiModels.Relation r = data.relation;
        if (null != r) {
            friendsText.setText(String.valueOf(r.friends));
            followers = r.followers;
            isFollowing = r.isFollowing;
            // No action buttons appear on your own profile (isMe). When relation is missing, every
            // action is hidden and followers shows "0", while the friends text keeps whatever the
            // layout holds.
            showActions(!r.isMe);
            applyFollowState();
        }
        else {
            showActions(false);
            followersText.setText("0");
        }
    }

    // Follow / Message buttons show only when viewing another user's profile.
    private void showActions(boolean show)
    {
        int visibility = show ? View.VISIBLE : View.GONE;
        followButton.setVisibility(visibility);
        messageButton.setVisibility(visibility);
        // Admin and block need the follow and message actions to be showing, a room context and a
        // user id.
        if (!show || null == room || null == userId) {
            adminButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.GONE);
            return;
        }
        if (room.isRoomOwner(userId)) {
            // the room owner can't be made admin or blocked
            adminButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.GONE);
            return;
        }
        RoomModels.MonitorState mon = room.monitor();
        // The host can always use both actions. Anyone else depends on the monitor flags, and a
        // null monitor grants neither.
        boolean canAdmin = room.amHost() || (null != mon && mon.canSetAdmin);
        boolean canBlock = room.amHost() || (null != mon && mon.canKickBlock);
        adminButton.setVisibility(canAdmin ? View.VISIBLE : View.GONE);
        blockButton.setVisibility(canBlock ? View.VISIBLE : View.GONE);
        // Returning early skips the isAdmin and isBlocked lookups when neither button is shown.
        if (!canAdmin && !canBlock) {
            return;
        }
        targetIsAdmin = room.isAdmin(userId);
        targetIsBlocked = room.isBlocked(userId);
        applyAdminState();
        applyBlockState();
    }

    private void applyAdminState()
    {
        adminText.setText(targetIsAdmin ? R.string.remove_admin : R.string.make_admin);
        // An existing admin shows "remove" text with no icon, on a dimmed button.
        adminIcon.setVisibility(targetIsAdmin ? View.GONE : View.VISIBLE);
        adminButton.setAlpha(targetIsAdmin ? 0.7f : 1f);
    }

    private void confirmAdminChange()
    {
        if (busy || null == room || null == userId) {
            return;
        }
        String name = null != shownName ? shownName : userId;
        // The current state is captured when the dialog opens, so confirming always requests the
        // opposite of what was shown then.
        boolean removing = targetIsAdmin;
        new RoomConfirmDialog(activity)
            .avatar(shownAvatar)
            .title(activity.getString(removing ? R.string.remove_admin_title : R.string.make_admin_title))
            .message(activity.getString(removing ? R.string.remove_admin_message : R.string.make_admin_message, name))
            .buttons(activity.getString(removing ? R.string.remove : R.string.confirm), activity.getString(R.string.close))
            .onConfirm(() -> setAdmin(!removing))
            .show();
    }

    private void setAdmin(boolean makeAdmin)
    {
        if (null == room || null == userId) {
            return;
        }
        busy = true;
        // The user id is captured so the result is reported for the user it was requested for,
        // even if userId changes before the reply.
        final String target = userId;
        rooms.setAdmin(room.roomId(), target, makeAdmin, new RoomRepository.Result<RoomModels.SetAdminResponse>()
        {
            @Override
            public void onSuccess(RoomModels.SetAdminResponse data)
            {
                busy = false;
                // The server's value wins. The requested value is used only when the response body
                // is null.
                targetIsAdmin = null != data ? data.isAdmin : makeAdmin;
                // The buttons are only redrawn while the sheet is showing, but the room is
                // notified and the toast appears either way.
                if (!isGone()) {
                    applyAdminState();
                }
                if (null != room) {
                    room.onAdminChanged(target, targetIsAdmin);
                }
                String name = null != shownName ? shownName : target;
                toast(activity.getString(targetIsAdmin ? R.string.admin_added : R.string.admin_removed, name));
            }

            @Override
            public void onError(String message)
            {
                busy = false;
                toast(message);
            }
        });
    }

    private void applyBlockState()
    {
        blockText.setText(targetIsBlocked ? R.string.unblock : R.string.block);
        blockButton.setAlpha(targetIsBlocked ? 0.7f : 1f);
    }

    private void confirmBlock()
    {
        if (busy || null == room || null == userId) {
            return;
        }
        String name = null != shownName ? shownName : userId;
        boolean unblocking = targetIsBlocked;
        new RoomConfirmDialog(activity)
            .avatar(shownAvatar)
            .title(activity.getString(unblocking ? R.string.unblock_title : R.string.block_title))
            .message(activity.getString(unblocking ? R.string.unblock_message : R.string.block_message, name))
            .buttons(activity.getString(unblocking ? R.string.unblock : R.string.block), activity.getString(R.string.close))
            .onConfirm(() -> setBlocked(!unblocking))
            .show();
    }

    private void setBlocked(boolean block)
    {
        if (null == room || null == userId) {
            return;
        }
        busy = true;
        final String target = userId;
        rooms.setBlocked(target, block, room.roomId(), new RoomRepository.Result<RoomModels.SetBlockedResponse>()
        {
            @Override
            public void onSuccess(RoomModels.SetBlockedResponse data)
            {
                busy = false;
                // As with admin, the server's value is preferred and the request falls back to the
                // requested value when the body is null.
                targetIsBlocked = null != data ? data.isBlocked : block;
                if (!isGone()) {
                    applyBlockState();
                }
                if (null != room) {
                    room.onBlockChanged(target, targetIsBlocked);
                }
                String name = null != shownName ? shownName : target;
                toast(activity.getString(targetIsBlocked ? R.string.user_blocked : R.string.user_unblocked, name));
                // Dismissing only on block leaves the sheet open after an unblock, so the action
                // can be reversed.
                if (targetIsBlocked) {
                    // close the card once the user is blocked
                    dismiss();
                }
            }

            @Override
            public void onError(String message)
            {
                busy = false;
                toast(message);
            }
        });
    }

    private void openChat()
    {
        if (null == userId) {
            return;
        }
        // The sheet is dismissed before the chat opens.
        dismiss();
        // minimize the room into a floating window when the activity supports it
        boolean minimized = activity instanceof Minimizable && ((Minimizable)activity).minimizeToFloatingWindow();
        Chat_Activity.open(activity, userId, shownName, shownAvatar, minimized);
    }

    private void applyFollowState()
    {
        followersText.setText(String.valueOf(followers));
        followText.setText(isFollowing ? R.string.following : R.string.follow);
        followIcon.setVisibility(isFollowing ? View.GONE : View.VISIBLE);
        followButton.setAlpha(isFollowing ? 0.6f : 1f);
    }

    private void toggleFollow()
    {
        if (busy || null == userId) {
            return;
        }
        busy = true;
        // The change is shown optimistically before the request. Example: 10 followers and not
        // following shows 11 and "following" at once. Math.max keeps an unfollow at 0 from going
        // negative.
        final boolean will = !isFollowing;
        final boolean wasFollowing = isFollowing;
        final int oldCount = followers;
        isFollowing = will;
        followers = Math.max(0, followers + (will ? 1 : -1));
        applyFollowState();
        final String target = userId;
        final BottomSheetDialog sheet = dialog;
        rooms.setFollowing(userId, will, new RoomRepository.Result<RoomModels.FollowResponse>()
        {
            @Override
            public void onSuccess(RoomModels.FollowResponse data)
            {
                busy = false;
                // Local state is only overwritten when the reply belongs to the current dialog,
                // but the follow listener is told about the change in every successful case.
                if (sheet == dialog) {
                    isFollowing = data.isFollowing;
                    followers = data.followers;
                    if (!isGone()) {
                        applyFollowState();
                    }
                }
                if (null != followListener) {
                    followListener.onFollowChanged(target, data.isFollowing, data.followers);
                }
            }

            @Override
            public void onError(String message)
            {
                busy = false;
                // The values from before the click are restored. The views are redrawn and the
                // error shown only while the sheet is still visible.
                isFollowing = wasFollowing;
                followers = oldCount;
                if (isGone()) {
                    return;
                }
                applyFollowState();
                toast(message);
            }
        });
    }

    private void copyId()
    {
        CharSequence id = idText.getText();
        // This copies exactly the text the id field shows, formatted through R.string.id_prefix,
        // and does nothing when that text is empty.
        if (null == id || id.length() == 0) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (null == clipboard) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("id", id.toString()));
        toast(activity.getString(R.string.id_copied));
    }

    private boolean isGone()
    {
        // True when the activity is finishing or destroyed, or when there is no dialog or it is
        // not showing. Callbacks use this before touching views.
        return activity.isFinishing() || activity.isDestroyed() || null == dialog || !dialog.isShowing();
    }

    private void toast(String message)
    {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
