/*
 * Runs a one-to-one chat with the user whose id arrives in the launch intent. onCreate wires the
 * views and starts several independent requests: the peer's profile, the block state, the
 * signed-in user's avatar and the conversation itself. The conversationId returned by the open
 * request gates polling, paging, reloads and read receipts. Until it arrives, the repeating
 * refresh task retries the open request instead of fetching messages. Server lines always pass
 * through toMessages and apply, which replace the adapter contents and reset the paging cursors,
 * while sends, media uploads and deletes patch the list or reload it. The fee fetched with the
 * conversation decides whether sends first need a one-time agreement and which media kinds may be
 * attached.
 */
package com.calbetro.zagolive.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.ChatMessageAdapter;
import com.calbetro.zagolive.adaptar.StaticHeaderAdapter;
import com.calbetro.zagolive.call.CallLauncher;
import com.calbetro.zagolive.network.ChatRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.room.ChatMessage;
import com.calbetro.zagolive.room.GiftOverlay;
import com.calbetro.zagolive.room.GiftSheet;
import com.calbetro.zagolive.room.RoomConfirmDialog;
import com.calbetro.zagolive.utils.ChatMediaPicker;
import com.calbetro.zagolive.utils.GiftAccess;
import com.calbetro.zagolive.utils.Numbers;
import com.calbetro.zagolive.utils.ScreenShareGuard;
import com.calbetro.zagolive.utils.SecureScreen;
import com.calbetro.zagolive.utils.TimeAgo;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Chat_Activity extends AppCompatActivity {

    /**
     * Intent extra keys, written by open() and read back in onCreate and bindPeerFromIntent.
     */
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_AVATAR = "avatar";

    /**
     * Delegates with keepCallerFloating false, so the chat opens in the caller's own task.
     */
    public static void open(@NonNull Context context, @NonNull String userId,
                            @NonNull String name, String avatarUrl) {
        open(context, userId, name, avatarUrl, false);
    }

    // When keepCallerFloating is true, the chat is launched in a new task so the
    // caller's screen stays where it is.
    public static void open(@NonNull Context context, @NonNull String userId,
                            @NonNull String name, String avatarUrl,
                            boolean keepCallerFloating) {
        Intent intent = new Intent(context, Chat_Activity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_AVATAR, avatarUrl);
        if (keepCallerFloating) {
            // MULTIPLE_TASK together with NEW_TASK starts a fresh task on every call instead of
            // bringing an existing task for this activity to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Gap between poll ticks; the first tick also waits this long after onResume instead of
     * running at once.
     */
    private static final long REFRESH_MS = 4000L;

    /**
     * Posts to the main looper so the refresh task touches views on the UI thread; onPause removes
     * it from this same handler.
     */
    private final Handler poll = new Handler(Looper.getMainLooper());
    /**
     * One tick either fetches the latest page or, while no conversation id is known yet, retries
     * opening the conversation. The tick reschedules itself without waiting for the request, so
     * ticks keep coming until onPause removes them.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (conversationId != null) {
                // Only re-render when a new message landed, so the idle poll
                // doesn't rebind every row underneath the user.
                chat.refresh(conversationId, new ChatRepository.Result<ApiModels.ChatMessagesResponse>() {
                    @Override
                    public void onSuccess(ApiModels.ChatMessagesResponse data) {
                        if (isFinishing() || data.messages == null) return;
                        // The last element is taken as the newest, matching apply, which reads
                        // index 0 as the oldest. An empty page gives null and is ignored, so a
                        // conversation that empties out is not redrawn by the poll.
                        String newest = data.messages.isEmpty()
                                ? null : data.messages.get(data.messages.size() - 1).id;
                        // For example, if lastMessageId is "m42" and the page still ends with
                        // "m42", nothing is rebound and no read receipt is sent.
                        if (newest == null || newest.equals(lastMessageId)) return;
                        apply(data.messages, true);
                        markRead();
                    }

                    @Override
                    public void onError(@NonNull String message) {
                    }
                });
            } else {
                // Covers an open request that failed or has not answered yet; it repeats every
                // tick until a conversation id is set.
                openConversation();
            }
            poll.postDelayed(this, REFRESH_MS);
        }
    };

    private View sellerArea;
    private TextView peerName;
    private TextView headerName;
    private ImageView headerVerified;
    private ImageView peerVerified;
    private TextView peerCountry;
    private TextView peerAge;
    private TextView peerLevel;
    private CircleImageView peerAvatar;
    private TextView dateLine;
    private EditText input;
    private View empty;

    private ChatRepository chat;
    private ChatMessageAdapter adapter;
    private ChatMediaPicker mediaPicker;

    private String peerId;
    private String peerAvatarUrl;
    private String myAvatarUrl;
    /**
     * Null until the open request or a successful send supplies it; refresh, paging, reloads and
     * markRead all do nothing while it is null.
     */
    private String conversationId;
    /**
     * Id of the newest raw server line shown, compared by the poll to skip redraws; send also sets
     * it, so the poll skips a page that ends with the user's own message.
     */
    private String lastMessageId;
    /**
     * Paging cursor: id of the oldest line loaded, passed to the older-page request.
     */
    private String oldestMessageId;
    private boolean blocked;
    /**
     * Stops a second text send while one is in flight; cleared in both callbacks.
     */
    private boolean sending;
    /**
     * Same guard for the two-step upload-then-send media flow; cleared on every exit path of that
     * flow.
     */
    private boolean sendingMedia;
    private boolean loadingOlder;
    /**
     * Set when an older page comes back empty, so scrolling stops asking; apply clears it whenever
     * the list is replaced.
     */
    private boolean noMoreOlder;
    /**
     * Pricing from the open response. While null, text sends without a dialog, the attach button
     * shows coming soon, and picked media is dropped.
     */
    private ApiModels.ChatFee fee;

    // Centred gift overlay, played for gifts sent from this screen.
    private GiftOverlay giftOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        // No screen capture / recording for anything inside a live chat.
        SecureScreen.apply(this, "secureChat");
        // Paint over any screen-share the instant it starts.
        ScreenShareGuard.attach(this);
        setContentView(R.layout.activity_chat);

        // May be null when launched without the extra; most network helpers below return early in
        // that case.
        peerId = getIntent().getStringExtra(EXTRA_USER_ID);
        peerAvatarUrl = getIntent().getStringExtra(EXTRA_AVATAR);

        sellerArea = findViewById(R.id.diamondSellerAreaId);
        // Hidden until loadPeer shows the peer is a verified seller.
        sellerArea.setVisibility(View.GONE);

        peerName = findViewById(R.id.chatPeerNameId);
        headerName = findViewById(R.id.chatUserNameTVId);
        headerVerified = findViewById(R.id.chatUserVerifiedId);
        peerVerified = findViewById(R.id.chatPeerVerifiedId);
        peerCountry = findViewById(R.id.chatPeerCountryId);
        peerAge = findViewById(R.id.chatPeerAgeId);
        peerLevel = findViewById(R.id.chatPeerLevelId);
        peerAvatar = findViewById(R.id.chatPeerAvatarId);
        dateLine = findViewById(R.id.chatDateId);
        input = findViewById(R.id.chatInputId);
        empty = findViewById(R.id.chatEmptyId);
        View giftOverlayRoot = findViewById(R.id.chatGiftOverlayId);
        // Optional view: when the layout lacks it, gifts sent from here play no overlay animation.
        if (giftOverlayRoot != null) giftOverlay = new GiftOverlay(giftOverlayRoot);

        mediaPicker = new ChatMediaPicker(this, this, new ChatMediaPicker.Callback() {
            @Override
            public void onPicked(@NonNull File file, boolean video, @NonNull String mime) {
                confirmMedia(file, video, mime);
            }

            @Override
            public void onError(@NonNull String message) {
                toast(message);
            }
        });
        chat = new ChatRepository(this);

        // The adapter must exist before any callback reaches apply. The cached avatar is loaded
        // before the conversation opens so that the first conversion can already use it.
        setupList();
        loadMyAvatar();
        bindPeerFromIntent();
        loadPeer();
        // First open attempt; if it fails, the poll keeps retrying it.
        openConversation();
        loadBlockState();

        // The date line stays hidden; day markers inside the list show dates instead.
        dateLine.setVisibility(View.GONE);

        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());
        setupKeyboard();
        findViewById(R.id.threeDothId).setOnClickListener(v -> showOptions());
        findViewById(R.id.personalVideoCallId).setOnClickListener(v -> onCallTap());
        // Shared by the avatar and both name views so that all three apply the same guards.
        View.OnClickListener openProfile = v -> {
            if (peerId == null || peerId.isEmpty()) return;
            if (isSelfChat()) return; // talking to yourself → no profile page
            Public_Profile_Activity.open(this, peerId);
        };
        peerAvatar.setOnClickListener(openProfile);
        peerName.setOnClickListener(openProfile);
        headerName.setOnClickListener(openProfile);
        // Blank input sends nothing, so it asks for no fee either.
        findViewById(R.id.chatSendId).setOnClickListener(v -> {
            // send reads the input again after any fee dialog, so text edited while the dialog is
            // up is what gets sent.
            if (!input.getText().toString().trim().isEmpty()) askFeeOnce(this::send);
        });
        findViewById(R.id.chatGiftId).setOnClickListener(v -> onAttachTap());

        setupGift();
    }

    // When gifting isn't allowed, the gift column disappears and the message
    // box reclaims its width.
    private void setupGift() {
        View giftArea = findViewById(R.id.giftAreaId);
        View messageBox = findViewById(R.id.messageBoxAreaId);
        // Layouts without either view keep their default gift row and get no click handler.
        if (giftArea == null || messageBox == null) return;

        if (!GiftAccess.canSend(this)) {
            giftArea.setVisibility(View.GONE);
            LinearLayout.LayoutParams p =
                    (LinearLayout.LayoutParams) messageBox.getLayoutParams();
            p.weight = 8.75f;
            messageBox.setLayoutParams(p);
            return;
        }
        View gift = findViewById(R.id.giftSendAreaId);
        if (gift != null) gift.setOnClickListener(v -> openGiftSheet());
    }

    // The peer doubles as both the sheet's owner and its receiver — gifting in
    // chat has no seat layout.
    private void openGiftSheet() {
        if (peerId == null || peerId.isEmpty()) return;
        // No room and no seats: the host gives a null room id, an empty seat list and a null
        // public id. It tags the context as "INBOX" and builds an owner from the peer's id, shown
        // name and avatar.
        new GiftSheet(this, new GiftSheet.Host() {
            @Override public String roomId() { return null; }
            @Override public String contextType() { return "INBOX"; }
            @Override public com.calbetro.zagolive.network.model.RoomModels.RoomOwner owner() {
                RoomModels.RoomOwner o = new RoomModels.RoomOwner();
                o.id = peerId;
                o.name = peerName == null ? "" : peerName.getText().toString();
                o.avatarUrl = peerAvatarUrl;
                return o;
            }
            @Override public java.util.List<RoomModels.Seat> seats() { return new ArrayList<>(); }
            @Override public String myPublicId() { return null; }
            // Plays the overlay, then reloads without scrolling so the new gift line appears in
            // the list.
            @Override public void onGiftSent(ChatMessage giftMessage) {
                if (giftOverlay != null) giftOverlay.play(giftMessage);
                reloadCurrent();
            }
        }).show(null);
    }

    /**
     * Lifts the input bar above the keyboard by translation rather than resizing, and pads the
     * list so its last row clears both the bar and the keyboard.
     */
    private void setupKeyboard() {
        View bottom = findViewById(R.id.chatBottomAreaId);
        View root = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            int ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int nav = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            // The ime inset includes the navigation bar, which the root already pads for, so that
            // height is subtracted. For example, ime 900 and nav 48 lift the bar 852 px; with the
            // keyboard closed, max(0 − 48, 0) gives 0.
            int keyboard = Math.max(ime - nav, 0);
            bottom.setTranslationY(-keyboard);
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, nav);
            // Keep the last message in view above the (now-lifted) input bar.
            RecyclerView list = findViewById(R.id.chatListId);
            int bar = bottom.getHeight();
            // Before the first layout the bar height is 0, so insets are requested again after
            // layout to redo the list padding with the real height.
            if (bar <= 0) bottom.post(() -> ViewCompat.requestApplyInsets(root));
            // About 10 dp of extra space between the last message and the bar.
            int clear = (int) (10 * getResources().getDisplayMetrics().density);
            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(),
                    list.getPaddingRight(), bar + keyboard + clear);
            if (ime > 0) scrollToLast();
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
    }

    // True when the peer is the signed-in user.
    private boolean isSelfChat() {
        ApiModels.MeResponse me = com.calbetro.zagolive.network.UserRepository.cached();
        return me != null && me.account != null
                && peerId != null && peerId.equals(me.account.id);
    }

    private void scrollToLast() {
        RecyclerView list = findViewById(R.id.chatListId);
        // The count includes the intro header when one is present, so the last position is still
        // the final message.
        RecyclerView.Adapter<?> a = list.getAdapter();
        if (a != null && a.getItemCount() > 0) {
            // Posted so the scroll runs after the pending list update has been laid out.
            list.post(() -> list.scrollToPosition(a.getItemCount() - 1));
        }
    }

    private void setupList() {
        RecyclerView list = findViewById(R.id.chatListId);
        adapter = new ChatMessageAdapter();
        // Tap a media bubble to open it; hold for the message menu.
        adapter.setListener(new ChatMessageAdapter.OnMessage() {
            @Override
            public void onOpen(@NonNull ChatMessageAdapter.Message m) {
                if (!m.hasMedia()) return;
                startActivity(MediaViewActivity.open(Chat_Activity.this, m.mediaUrl, m.video));
            }

            @Override
            public void onHold(@NonNull ChatMessageAdapter.Message m) {
                holdMenu(m);
            }
        });
        androidx.recyclerview.widget.LinearLayoutManager manager =
                new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation next to the input bar rather than at
        // the top.
        manager.setStackFromEnd(true);
        list.setLayoutManager(manager);
        View intro = findViewById(R.id.chatIntroId);
        // The intro becomes adapter position 0 when present, shifting every message position by
        // one.
        list.setAdapter(intro == null ? adapter
                : new ConcatAdapter(new StaticHeaderAdapter(intro), adapter));

        // Reaching the top pulls the next (older) page, above what's on screen.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // A negative dy means the user is scrolling up toward older content; no request is
                // made while one is loading or after the history ran out.
                if (dy >= 0 || loadingOlder || noMoreOlder) return;
                // Fires within about three rows of the top, a count that includes the header row.
                if (manager.findFirstVisibleItemPosition() <= 3) loadOlder();
            }
        });
        showEmptyIfNeeded();
    }

    private void loadOlder() {
        // Nothing to page from until apply has set a cursor from a non-empty list.
        if (conversationId == null || oldestMessageId == null) return;
        loadingOlder = true;
        chat.older(conversationId, oldestMessageId, new ChatRepository.Result<ApiModels.ChatMessagesResponse>() {
            @Override
            public void onSuccess(ApiModels.ChatMessagesResponse data) {
                loadingOlder = false;
                if (isFinishing() || data.messages == null) return;
                if (data.messages.isEmpty()) { noMoreOlder = true; return; }
                // The page is converted on its own, so it starts with its own day marker.
                adapter.prepend(toMessages(data.messages));
                // The page's first line becomes the new cursor for the next older request.
                oldestMessageId = data.messages.get(0).id;
            }

            @Override
            public void onError(@NonNull String message) {
                // Clearing the flag lets the next upward scroll try again.
                loadingOlder = false;
            }
        });
    }

    // Server lines → adapter bubbles, with a date marker whenever the calendar day changes.
    private List<ChatMessageAdapter.Message> toMessages(List<ApiModels.ChatLine> lines) {
        List<ChatMessageAdapter.Message> out = new ArrayList<>();
        String lastDay = null;
        for (ApiModels.ChatLine line : lines) {
            // Lines with neither text nor a media url are dropped entirely, and they get no date
            // marker.
            if (line.text == null && line.mediaUrl == null) continue;
            // lastDay holds the timestamp of the line that opened the current day. For lines at
            // Mon 09:00, Mon 18:00 and Tue 08:00 the output is [Mon marker, msg, msg, Tue marker,
            // msg].
            if (lastDay == null || !TimeAgo.sameDay(lastDay, line.createdAt)) {
                out.add(ChatMessageAdapter.Message.day(TimeAgo.dayLabel(line.createdAt)));
                lastDay = line.createdAt;
            }
            // The type decides where the url goes: GIFT fills the gift slot, IMAGE and VIDEO fill
            // the media slot, and any other type shows only its text.
            boolean gift = "GIFT".equals(line.type);
            boolean video = "VIDEO".equals(line.type);
            boolean image = "IMAGE".equals(line.type);
            // The avatar is picked when the line is converted, so the list has to be rebuilt
            // before bubbles show a changed avatar.
            out.add(new ChatMessageAdapter.Message(
                    line.id, line.text, line.mine, line.mine ? myAvatarUrl : peerAvatarUrl,
                    line.createdAt, gift ? line.mediaUrl : null,
                    video || image ? line.mediaUrl : null, video));
        }
        return out;
    }

    private void loadMyAvatar() {
        ApiModels.MeResponse cached = com.calbetro.zagolive.network.UserRepository.cached();
        // The cached profile is used without a request; only a cache miss loads the profile and
        // then redraws the bubbles.
        if (cached != null && cached.profile != null) {
            myAvatarUrl = cached.profile.avatarUrl;
            return;
        }
        new com.calbetro.zagolive.network.UserRepository(this).loadMyProfile(true, new com.calbetro.zagolive.network.UserRepository.Result<ApiModels.MeResponse>() {
            @Override
            public void onSuccess(ApiModels.MeResponse data) {
                if (isFinishing() || data.profile == null) return;
                myAvatarUrl = data.profile.avatarUrl;
                // Bubbles already drawn with a null avatar pick up the loaded one on this reload.
                reloadCurrent();
            }

            @Override
            public void onError(@NonNull String message) {
            }
        });
    }

    /**
     * Replaces the list from the latest page without scrolling. Unlike the poll, it redraws even
     * when the newest id is unchanged, which is needed when only avatars or a sent item changed.
     */
    private void reloadCurrent() {
        if (conversationId == null) return;
        chat.refresh(conversationId, new ChatRepository.Result<ApiModels.ChatMessagesResponse>() {
            @Override
            public void onSuccess(ApiModels.ChatMessagesResponse data) {
                if (isFinishing() || data.messages == null) return;
                apply(data.messages, false);
            }

            @Override
            public void onError(@NonNull String message) {
            }
        });
    }

    /**
     * Shows the name and avatar passed by the caller at once, before loadPeer replaces them with
     * fresh profile data.
     */
    private void bindPeerFromIntent() {
        String name = getIntent().getStringExtra(EXTRA_NAME);
        if (name != null) {
            peerName.setText(name);
            headerName.setText(name);
        }
        Glide.with(this)
                .load(peerAvatarUrl)
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img)
                .into(peerAvatar);
    }

    private void loadPeer() {
        if (peerId == null || peerId.isEmpty()) return;
        new com.calbetro.zagolive.network.UserRepository(this).loadUserProfile(
                peerId,
                new com.calbetro.zagolive.network.UserRepository.Result<ApiModels.MeResponse>() {
                    @Override
                    public void onSuccess(ApiModels.MeResponse data) {
                        if (isFinishing() || data.profile == null) return;
                        // Chatting with yourself: leave the header as it is.
                        if (isSelfChat()) return;
                        peerName.setText(data.profile.name);
                        headerName.setText(data.profile.name);
                        // Verified mark on the chat header + the peer card under the avatar.
                        int vis = (data.account != null && data.account.verified)
                                ? View.VISIBLE : View.GONE;
                        headerVerified.setVisibility(vis);
                        peerVerified.setVisibility(vis);
                        // Under the big avatar: just the country.
                        peerCountry.setText(data.profile.country != null ? data.profile.country : "");
                        // Rebind the avatar with the fresh profile URL.
                        peerAvatarUrl = data.profile.avatarUrl;
                        Glide.with(Chat_Activity.this)
                                .load(peerAvatarUrl)
                                .placeholder(R.drawable.sample_profile_img)
                                .error(R.drawable.sample_profile_img)
                                .into(peerAvatar);

                        // Re-bind the bubbles so they pick up the new peer avatar.
                        reloadCurrent();

                        // Age badge on top — from the DOB.
                        int age = Numbers.ageFrom(data.profile.dateOfBirth);
                        peerAge.setText(age > 0 ? String.valueOf(age) : "");
                        peerAge.setVisibility(age > 0 ? View.VISIBLE : View.GONE);

                        showSellerBadge(data);
                    }

                    @Override
                    public void onError(@NonNull String message) {
                    }
                });
    }

    private void onCallTap() {
        // peerId is passed through as is, even when null.
        CallLauncher.start(this, peerId);
    }

    private void showSellerBadge(@NonNull ApiModels.MeResponse data) {
        // All three must hold: an account is present, its role is DIAMOND_SELLER and it is marked
        // seller-verified. Otherwise the area stays hidden.
        boolean isSeller = data.account != null
                && "DIAMOND_SELLER".equals(data.account.role)
                && data.account.sellerVerified;
        sellerArea.setVisibility(isSeller ? View.VISIBLE : View.GONE);
        if (!isSeller) return;
        TextView diamonds = findViewById(R.id.diamondSellerDiamondTVId);
        diamonds.setText(getString(R.string.available_diamonds,
                Numbers.compact(data.wallet("SELLER_CREDIT"))));
    }

    // ───── 3-dot options: report / block / unblock ─────
    private void showOptions() {
        if (peerId == null || isSelfChat()) return; // no block/report for yourself
        View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_chat_options, null);
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        sheet.setContentView(sheetView);

        TextView block = sheetView.findViewById(R.id.optionBlockId);
        // The label follows the last known block state, which comes from loadBlockState or the
        // last setBlocked response.
        block.setText(blocked ? R.string.unblock_user : R.string.block_user);

        sheetView.findViewById(R.id.optionReportId).setOnClickListener(v -> {
            sheet.dismiss();
            Report_Reason_Activity.open(this, peerId, peerName.getText().toString(), peerAvatarUrl);
        });
        View cancel = sheetView.findViewById(R.id.cancleId);
        if (cancel != null) cancel.setOnClickListener(v -> sheet.dismiss());
        block.setOnClickListener(v -> {
            sheet.dismiss();
            // Unblocking happens at once, while blocking first asks for confirmation.
            if (blocked) setBlocked(false);
            else confirmBlock();
        });
        sheet.show();
    }

    private void confirmBlock() {
        new RoomConfirmDialog(this)
                .avatar(peerAvatarUrl)
                .title(getString(R.string.block_confirm_title))
                .message(getString(R.string.block_confirm_message, peerName.getText().toString()))
                .buttons(getString(R.string.block_action), getString(R.string.cancel))
                .onConfirm(() -> setBlocked(true))
                .show();
    }

    private void setBlocked(boolean on) {
        if (peerId == null) return;
        ChatRepository.Result<ApiModels.BlockResponse> r =
                new ChatRepository.Result<ApiModels.BlockResponse>() {
                    @Override
                    public void onSuccess(ApiModels.BlockResponse data) {
                        if (isFinishing()) return;
                        // The state is taken from the server reply rather than from the requested
                        // value, so the label and toast match what the server recorded.
                        blocked = data.blocked;
                        toast(getString(blocked ? R.string.block_done : R.string.unblock_done));
                    }

                    @Override
                    public void onError(@NonNull String message) {
                        if (!isFinishing()) toast(message);
                    }
                };
        if (on) chat.block(peerId, r);
        else chat.unblock(peerId, r);
    }

    private void loadBlockState() {
        // Self-chats never ask the server; blocked then stays false, although the options sheet is
        // unavailable there anyway.
        if (peerId == null || isSelfChat()) return;
        chat.blockStatus(peerId, new ChatRepository.Result<ApiModels.BlockResponse>() {
            @Override
            public void onSuccess(ApiModels.BlockResponse data) {
                blocked = data.blocked;
            }

            @Override
            public void onError(@NonNull String message) {
            }
        });
    }

    private void openConversation() {
        if (peerId == null || peerId.isEmpty()) return;
        chat.open(peerId, new ChatRepository.Result<ApiModels.ChatOpenResponse>() {
            @Override
            public void onSuccess(ApiModels.ChatOpenResponse data) {
                if (isFinishing()) return;
                // Once this is set, the poll switches from retrying the open request to fetching
                // messages.
                conversationId = data.conversationId;
                // Talking to yourself: no counterpart — say so.
                if (data.peer != null && data.peer.isMe) {
                    peerName.setText(R.string.chat_me);
                    peerCountry.setText(R.string.chat_me_hint);
                }
                showPeerLevel(data.peer);
                showFee(data.fee);
                // The first page comes nested inside the open response, so no separate fetch is
                // needed.
                if (data.messages != null) apply(data.messages.messages, true);
                markRead();
            }

            @Override
            public void onError(@NonNull String message) {
                if (isFinishing()) return;
                toast(message);
            }
        });
    }

    // The peer's level badge — hidden when there is no level name, tinted with
    // the level's colour when it is a valid hex.
    private void showPeerLevel(ApiModels.ChatPeer peer) {
        if (peerLevel == null) return;
        // A missing peer, level or level name hides the badge.
        String name = peer != null && peer.level != null ? peer.level.name : null;
        boolean show = name != null && !name.isEmpty();
        peerLevel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        peerLevel.setText(name);
        // Used when the colour is missing or fails Color.parseColor, which accepts forms such as
        // "#RRGGBB" or "#AARRGGBB"; surrounding spaces are trimmed first.
        int color = 0xFF6B7385; // fallback tint
        String hex = peer.level.color;
        if (hex != null && !hex.isEmpty()) {
            try {
                color = Color.parseColor(hex.trim());
            } catch (IllegalArgumentException ignored) {
                // Unparseable value → keep the fallback tint.
            }
        }
        peerLevel.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    // ─── Per-message pay info: shown as a bar under the header when text
    // messages cost something.

    private void showFee(ApiModels.ChatFee f) {
        // The fee is stored before the view check, so fee prompts and the attach button still work
        // in layouts without the bar.
        fee = f;
        View bar = findViewById(R.id.chatFeeAreaId);
        if (bar == null) return;
        boolean paid = f != null && f.paidText();
        bar.setVisibility(paid ? View.VISIBLE : View.GONE);
        if (!paid) return;
        TextView text = findViewById(R.id.chatFeeTextId);
        text.setText(getString(R.string.chat_fee_bar,
                Numbers.compact(f.amount(f.perMessage))));
    }

    /**
     * Agreement is remembered per peer id in the "chat_fee" preferences and outlives this screen;
     * this class only ever writes true. A null peer counts as agreed.
     */
    private boolean agreedToFee() {
        if (peerId == null) return true;
        return getSharedPreferences("chat_fee", MODE_PRIVATE).getBoolean(peerId, false);
    }

    private void rememberFeeAgreed() {
        if (peerId == null) return;
        getSharedPreferences("chat_fee", MODE_PRIVATE).edit()
                .putBoolean(peerId, true).apply();
    }

    /**
     * Runs the action at once when there is no fee, text is free, or this peer's price was already
     * accepted. Otherwise it shows a price dialog, and only confirming stores the agreement and
     * runs the action. Cancelling drops the action and leaves the typed text in place.
     */
    private void askFeeOnce(Runnable then) {
        if (fee == null || !fee.paidText() || agreedToFee()) {
            then.run();
            return;
        }
        // Media prices are listed only when at least one media kind is enabled.
        String body = (!fee.imageEnabled && !fee.videoEnabled)
                ? getString(R.string.chat_fee_body_text_only,
                        Numbers.compact(fee.amount(fee.perMessage)))
                : getString(R.string.chat_fee_body,
                        Numbers.compact(fee.amount(fee.perMessage)),
                        Numbers.compact(fee.amount(fee.image)),
                        Numbers.compact(fee.amount(fee.video)));
        new RoomConfirmDialog(this)
                .avatar(peerAvatarUrl)
                .title(getString(R.string.chat_fee_title))
                .message(body)
                .buttons(getString(R.string.chat_fee_agree), getString(R.string.chat_fee_cancel))
                .onConfirm(() -> {
                    rememberFeeAgreed();
                    then.run();
                })
                .show();
    }

    // The attach icon = "send an image/video" prompt. One allowed side jumps
    // straight to its picker; both allowed opens a picker dialog (two priced
    // choices); nothing enabled shows "coming soon".
    private void onAttachTap() {
        if (fee == null || (!fee.imageEnabled && !fee.videoEnabled)) {
            toast(getString(R.string.coming_soon));
            return;
        }
        if (fee.imageEnabled && !fee.videoEnabled) { pickMedia(false); return; }
        if (fee.videoEnabled && !fee.imageEnabled) { pickMedia(true); return; }
        // A price of 0 or less uses the "free" label for that button.
        long img = fee.amount(fee.image);
        long vid = fee.amount(fee.video);
        new RoomConfirmDialog(this)
                .title(getString(R.string.chat_pick_title))
                .message("")
                .buttons(img > 0 ? getString(R.string.chat_pick_photo, Numbers.compact(img))
                                : getString(R.string.chat_pick_photo_free),
                        vid > 0 ? getString(R.string.chat_pick_video, Numbers.compact(vid))
                                : getString(R.string.chat_pick_video_free))
                .onConfirm(() -> pickMedia(false))
                .onCancel(() -> pickMedia(true))
                .show();
    }

    private void pickMedia(boolean video) {
        // The pick result comes back through the picker callback set in onCreate, which leads to
        // confirmMedia.
        if (mediaPicker != null) mediaPicker.pick(video);
    }

    // Confirmation (with the price, if any) before every media send.
    private void confirmMedia(@NonNull File file, boolean video, @NonNull String mime) {
        // With no fee loaded, or the screen closed while the file was copied, a picked file is
        // dropped without a dialog.
        if (fee == null || isFinishing()) return;
        String what = getString(video ? R.string.chat_media_video : R.string.chat_media_photo);
        // The price follows the media kind; for example, a video costing 0 gets the free message,
        // with no amount shown.
        long cost = fee.amount(video ? fee.video : fee.image);
        new RoomConfirmDialog(this)
                .avatar(peerAvatarUrl)
                .title(getString(R.string.chat_media_title, what))
                .message(cost > 0
                        ? getString(R.string.chat_media_body, what, Numbers.compact(cost))
                        : getString(R.string.chat_media_body_free, what))
                .buttons(getString(R.string.chat_fee_agree), getString(R.string.chat_fee_cancel))
                .onConfirm(() -> uploadMedia(file, video, mime))
                .show();
    }

    // Upload the file, then ship the returned url as an IMAGE/VIDEO line.
    // One in-flight send at a time.
    private void uploadMedia(@NonNull File file, boolean video, @NonNull String mime) {
        // A second upload is ignored while one is running, and nothing is sent without a peer.
        if (peerId == null || sendingMedia) return;
        sendingMedia = true;
        toast(getString(R.string.chat_media_sending));
        chat.uploadMedia(file, mime, new ChatRepository.Result<ApiModels.ChatMediaUpload>() {
            @Override
            public void onSuccess(ApiModels.ChatMediaUpload up) {
                // The flag is cleared even when the screen is closing, so it never stays set.
                if (isFinishing()) { sendingMedia = false; return; }
                // An upload that succeeds without a url is treated as a failure, and nothing is
                // sent.
                if (up == null || up.url == null) {
                    sendingMedia = false;
                    toast(getString(R.string.something_went_wrong));
                    return;
                }
                // The uploaded url is sent as an IMAGE or VIDEO line; the list only shows it after
                // the reload that follows success.
                chat.sendMedia(peerId, video ? "VIDEO" : "IMAGE", up.url,
                        new ChatRepository.Result<ApiModels.SendMediaResponse>() {
                    @Override
                    public void onSuccess(ApiModels.SendMediaResponse r) {
                        sendingMedia = false;
                        if (isFinishing()) return;
                        reloadCurrent();
                    }

                    @Override
                    public void onError(@NonNull String message) {
                        sendingMedia = false;
                        if (!isFinishing()) toast(message);
                    }
                });
            }

            @Override
            public void onError(@NonNull String message) {
                sendingMedia = false;
                if (!isFinishing()) toast(message);
            }
        });
    }

    // ─── Long-press message: copy ─────────────────────────────────────
    // Your own messages also offer delete. Emails / phones found in the text get
    // their own "Copy" shortcuts.
    private void holdMenu(@NonNull ChatMessageAdapter.Message m) {
        // Delete needs the user's own message and a server id; copy needs non-blank text.
        boolean canDelete = m.mine && m.id != null;
        boolean canCopy = m.text != null && !m.text.trim().isEmpty();
        if (!canCopy && !canDelete) return;

        // A media-only message of the user's own goes straight to the delete confirmation without
        // a menu.
        if (!canCopy) { // nothing to copy, offer delete
            askDelete(m);
            return;
        }
        java.util.List<String> labels = new java.util.ArrayList<>();
        // Labels and actions are parallel lists, so the tapped index picks the matching action.
        java.util.List<Runnable> actions = new java.util.ArrayList<>();
        // Emails / phones first — one tap, no manual selecting.
        for (String piece : extractCopyables(m.text)) {
            // Each email or phone number found gets its own quoted "Copy" row above the fixed
            // rows.
            labels.add(getString(R.string.chat_copy) + " “" + piece + "”");
            actions.add(() -> copyMessage(piece));
        }
        labels.add(getString(R.string.chat_copy_full));
        actions.add(() -> copyMessage(m.text));
        labels.add(getString(R.string.chat_select_text));
        actions.add(() -> showSelectableText(m.text));
        if (canDelete) {
            labels.add(getString(R.string.chat_delete_yes));
            actions.add(() -> askDelete(m));
        }
        new AlertDialog.Builder(this)
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .show();
    }

    // Emails + phone numbers in the text (max 4). A phone match must hold at
    // least 7 digits and is not repeated.
    private static List<String> extractCopyables(String text) {
        List<String> out = new ArrayList<>();
        java.util.regex.Matcher em = java.util.regex.Pattern
                .compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}").matcher(text);
        while (em.find() && out.size() < 4) out.add(em.group());
        java.util.regex.Matcher ph = java.util.regex.Pattern
                .compile("[+]?[0-9][0-9 ()-]{5,}[0-9]").matcher(text);
        while (ph.find() && out.size() < 4) {
            String p = ph.group().trim();
            // Only phone numbers are checked for repeats; the same email can appear more than
            // once.
            if (p.replaceAll("[^0-9]", "").length() >= 7 && !out.contains(p)) out.add(p);
        }
        return out;
    }

    // Dialog with the selectable text, for comfortable manual selection.
    private void showSelectableText(String text) {
        android.widget.TextView tv = new android.widget.TextView(this);
        tv.setText(text);
        tv.setTextIsSelectable(true);
        tv.setTextSize(16);
        // 20 dp of padding converted to pixels; the scroll view keeps long messages reachable.
        int p = (int) (20 * getResources().getDisplayMetrics().density);
        tv.setPadding(p, p, p, p);
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.addView(tv);
        new AlertDialog.Builder(this)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void copyMessage(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied and no toast appears.
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("message", text));
        toast(getString(R.string.chat_copied));
    }

    // ─── Delete your own message ─────────────────
    private void askDelete(@NonNull ChatMessageAdapter.Message m) {
        // Checked again because holdMenu can call this directly as well as from its menu.
        if (!m.mine || m.id == null) return;
        new RoomConfirmDialog(this)
                .title(getString(R.string.chat_delete_title))
                .message(getString(R.string.chat_delete_body))
                .buttons(getString(R.string.chat_delete_yes), getString(R.string.chat_fee_cancel))
                .onConfirm(() -> deleteMessage(m.id))
                .show();
    }

    private void deleteMessage(@NonNull String messageId) {
        chat.deleteMessage(messageId, new ChatRepository.Result<ApiModels.SimpleResponse>() {
            @Override
            public void onSuccess(ApiModels.SimpleResponse r) {
                if (isFinishing()) return;
                // The row is removed locally only after the server confirms, with no refetch.
                adapter.removeById(messageId);
                showEmptyIfNeeded();
            }

            @Override
            public void onError(@NonNull String message) {
                if (!isFinishing()) toast(message);
            }
        });
    }

    /**
     * Replaces the whole list and recomputes both cursors from the raw lines, including lines that
     * toMessages drops. It also clears noMoreOlder, so paging starts again from the new oldest
     * line.
     */
    private void apply(List<ApiModels.ChatLine> lines, boolean scrollToEnd) {
        if (lines == null) return;
        adapter.submit(toMessages(lines));
        lastMessageId = lines.isEmpty() ? null : lines.get(lines.size() - 1).id;
        oldestMessageId = lines.isEmpty() ? null : lines.get(0).id;
        noMoreOlder = false;
        showEmptyIfNeeded();
        if (scrollToEnd) scrollToLast();
    }

    private void send() {
        // Trimmed before the check, so whitespace-only input sends nothing.
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        if (text.isEmpty() || peerId == null || sending) return;
        sending = true;
        // The input is cleared right away and restored from the captured text if the send fails.
        input.setText("");
        chat.send(peerId, text, new ChatRepository.Result<ApiModels.SendMessageResponse>() {
            @Override
            public void onSuccess(ApiModels.SendMessageResponse data) {
                sending = false;
                if (isFinishing()) return;
                // A first message can set the conversation id when the open request had not yet
                // answered, which turns the poll into message fetches.
                conversationId = data.conversationId;
                if (data.message != null) {
                    // The sent line is appended locally instead of reloading the whole list.
                    adapter.add(new ChatMessageAdapter.Message(
                            data.message.text, true, myAvatarUrl, data.message.createdAt));
                    lastMessageId = data.message.id;
                    showEmptyIfNeeded();
                    scrollToLast();
                }
            }

            @Override
            public void onError(@NonNull String message) {
                sending = false;
                if (isFinishing()) return;
                input.setText(text);
                toast(message);
            }
        });
    }

    private void markRead() {
        // Fire and forget: the null callback means failures are ignored.
        if (conversationId != null) chat.markRead(conversationId, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling runs only between onResume and onPause, starting after one interval.
        poll.postDelayed(refresh, REFRESH_MS);
    }

    @Override
    protected void onPause() {
        poll.removeCallbacks(refresh);
        super.onPause();
    }

    private void showEmptyIfNeeded() {
        // The adapter holds only messages, never the intro header, so the empty view appears
        // whenever no message rows are left.
        empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void toast(@NonNull String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
