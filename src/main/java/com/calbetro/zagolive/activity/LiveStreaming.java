/*
 * Runs one live video room, either as the broadcaster or as a viewer. With no room id in the
 * intent, it creates a new LIVE room once mic and camera permission are granted; otherwise it
 * joins the given room through `RoomController`. The controller reports session, seat, count and
 * speaking changes through the Listener callbacks, which fill shared fields (`session`, `seats`,
 * `owner`, `lastMembers`, `admins`, `blocked`) that click handlers, sheets and signal handling
 * read later. Room chat carries small signals that make every client refetch from the server. A
 * repeating main-thread poll drives the PK display, and `onDestroy` tears all of it down.
 */
package com.calbetro.zagolive.activity;

import android.Manifest;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.custom.KeyboardHeightProvider;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.PkApi;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.PkModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.room.CalbeTroEngine;
import com.calbetro.zagolive.room.ChatMessage;
import com.calbetro.zagolive.room.ChatSwipe;
import com.calbetro.zagolive.room.EmojiRain;
import com.calbetro.zagolive.room.GiftOverlay;
import com.calbetro.zagolive.room.GiftSheet;
import com.calbetro.zagolive.room.LiveSeatBoard;
import com.calbetro.zagolive.room.Minimizable;
import com.calbetro.zagolive.room.PkSheet;
import com.calbetro.zagolive.room.RoomChatPanel;
import com.calbetro.zagolive.room.RoomConfirmDialog;
import com.calbetro.zagolive.room.RoomController;
import com.calbetro.zagolive.room.RoomPresence;
import com.calbetro.zagolive.room.RoomRepository;
import com.calbetro.zagolive.room.RoomSignals;
import com.calbetro.zagolive.room.RtcDiag;
import com.calbetro.zagolive.room.TestLive;
import com.calbetro.zagolive.room.UserProfileSheet;
import com.calbetro.zagolive.room.ViewerAdapter;
import com.calbetro.zagolive.room.ViewsSheet;
import com.calbetro.zagolive.service.MediaSessionService;
import com.calbetro.zagolive.utils.Constants;
import com.calbetro.zagolive.utils.GiftAccess;
import com.calbetro.zagolive.utils.MonitorPowers;
import com.calbetro.zagolive.utils.Numbers;
import com.calbetro.zagolive.utils.PermissionHelp;
import com.calbetro.zagolive.utils.SecureScreen;
import com.calbetro.zagolive.utils.SystemUi;
import com.calbetro.zagolive.widget.GiftTickerView;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import de.hdodenhof.circleimageview.CircleImageView;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The video live room: a host's camera broadcast, or a viewer watching one. The host layout
 * carries the camera, mic, beauty, lock and PK controls; the viewer layout the follow, gift and
 * seat buttons. Guests on a seat get the mic and camera controls of either.
 */
public class LiveStreaming extends AppCompatActivity
        implements RoomController.Listener, Minimizable, RoomSignals.Listener {

    /** The room to watch. */
    public static final String EXTRA_ROOM_ID = "room_id";
    /** Set when hosting a new broadcast: its title and number of guest seats. */
    public static final String EXTRA_ROOM_NAME = "room_name";
    /**
     * Read with a default of 0 when the room is created.
     */
    public static final String EXTRA_SEAT_COUNT = "seat_count";

    /** How often PK state (and, for the host, incoming PK invites) is asked for. */
    private static final long PK_POLL_MS = 3000;
    /** How long a PK result stays on the board before the room goes back to its own stage. */
    private static final long PK_RESULT_MS = 10_000;
    /** How long the ENDED signal gets to go out before the host's engine disconnects. */
    private static final long END_SIGNAL_MS = 500;
    /** How many viewers the avatar strip shows. */
    private static final int STRIP_VIEWERS = 10;

    /**
     * Every timer (clock, PK poll, delayed end, PK result hold) is posted on this handler. One
     * `removeCallbacksAndMessages(null)` in `onDestroy` therefore cancels them all.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * True when the intent carried no room id, which is how `host()` starts this screen. It picks
     * the layout and is never changed afterwards.
     */
    private boolean hosting;
    /**
     * Null while hosting until `onRoomReady` supplies the created room's id. `refreshViewers`,
     * `pollPk`, `openPk`, `openGifts` and `share` return early while it is null.
     */
    private String roomId;
    private RoomController controller;
    private RoomRepository repo;
    private PkApi pkApi;
    private RoomChatPanel chatPanel;
    private LiveSeatBoard seatBoard;
    private GiftOverlay giftOverlay;
    private EmojiRain emojiRain;
    private ChatSwipe chatSwipe;
    private ViewerAdapter viewers;
    private GiftTickerView ticker;
    private ViewsSheet viewsSheet;
    private PkSheet pkSheet;
    private KeyboardHeightProvider keyboard;

    private View topBar, bottomArea, controlsArea, pkBar, followBtn, pkInviteDot, debugBar;
    private TextView hostName, hostIdText, ownerDiamonds, onlineCount, totalViews, roomGifts;
    private TextView pkMyScore, pkTheirScore, pkTimer, statsOverlay;
    private CircleImageView hostAvatar;
    private ImageView micBtn, cameraBtn, beautyBtn, lockBtn;
    private LinearLayout emojiBar;

    /** Set once the server let us in; before that a failed join may still ask for a password. */
    private boolean ready;
    /**
     * Set once by `endLive`. A second End tap or broadcast then neither sends ENDED again nor
     * schedules another `endRoom`.
     */
    private boolean ending;
    private RoomModels.RoomSession session;
    /**
     * The latest seat list from `onSeatsChanged`. It is replaced whole, and the same reference is
     * handed to the gift and views sheets and to the PK fallback in `stopPk`.
     */
    private List<RoomModels.Seat> seats = new ArrayList<>();
    /**
     * Room members other than the owner, as last fetched by `refreshViewers`. The avatar strip,
     * the audience sheet and `userIdOf` all read it.
     */
    private List<RoomModels.RoomMember> lastMembers = new ArrayList<>();
    /**
     * Refilled on each successful admins fetch. `isAdmin` matches against it by either id or short
     * id.
     */
    private final List<RoomModels.RoomMember> admins = new ArrayList<>();
    private final List<RoomModels.BlockedUser> blocked = new ArrayList<>();
    /** The signed-in user. */
    private String myId, myShortId;
    /** The host, as seat 0 shows them. */
    private RoomModels.SeatUser owner;
    /**
     * Local toggle states. `micMuted` and `cameraOff` are reset whenever the user loses the right
     * to speak.
     */
    private boolean micMuted, cameraOff, speakerOff, locked;
    /**
     * -1 means no count has been seen yet, so the first count always triggers a viewer refresh.
     */
    private int lastOnline = -1;

    /** The running (or just ended) PK, and the match whose result was shown. */
    private PkModels.Match pk;
    /**
     * Once a match id is stored here, later RUNNING answers for that same match are ignored by
     * `onPk`.
     */
    private String resultShown;
    /**
     * Step counter passed to `TestLive`, advanced on each test button tap.
     */
    private int testStep;

    /**
     * Only one action can wait on the permission dialog at a time; a newer request replaces an
     * older one.
     */
    private Runnable pendingPublish;
    private boolean pendingNeedsCamera;
    /**
     * Registered as a field initialiser, because the Activity Result API needs registration before
     * the activity is started.
     */
    private final ActivityResultLauncher<String[]> permissionAsk = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), granted -> {
                // The action is taken and cleared first. A result that arrives with no pending
                // action then does nothing.
                Runnable action = pendingPublish;
                pendingPublish = null;
                if (action == null) return;
                // The action runs only when no requested permission came back refused. Any refusal
                // goes to `PermissionHelp.explain`, which is told whether the camera was part of
                // the request.
                if (!granted.containsValue(false)) action.run();
                else PermissionHelp.explain(this, pendingNeedsCamera, null);
            });

    /** The notification's "End" (or the task swiped away) ends the host's live, or leaves. */
    private final BroadcastReceiver endRequested = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A host ends the room for everyone through `endLive`, without the confirm dialog;
            // anyone else only leaves.
            if (hosting) endLive();
            else leave();
        }
    };

    /** Everyone in the room follows its PK state; the host also sees invites coming in. */
    private final Runnable pkTick = new Runnable() {
        @Override public void run() {
            // The next poll is scheduled right after sending this one, not after its answer. Polls
            // therefore keep a steady `PK_POLL_MS` rhythm even when answers are slow.
            pollPk();
            main.postDelayed(this, PK_POLL_MS);
        }
    };

    /** The PK countdown and the debug overlay move on once a second. */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            // Only a running match counts down. For example, 125000 ms left gives s = 125, shown
            // as 2 minutes and 5 seconds.
            if (pk != null && "RUNNING".equals(pk.status)) {
                long s = PkModels.remainingMs(pk.endsAt) / 1000;
                pkTimer.setText(getString(R.string.pk_time_left, s / 60, s % 60));
            }
            // Engine stats are read only while the debug overlay is visible.
            if (statsOverlay.getVisibility() == View.VISIBLE) {
                statsOverlay.setText(controller.engine().stats().overlay());
            }
            // Reposts itself every second until `onDestroy` clears the handler.
            main.postDelayed(this, 1000);
        }
    };

    /** Starts a broadcast of the user's own room; refused while another room is open. */
    public static void host(Activity activity, String roomName, int seatCount) {
        // When `RoomPresence` reports another room as open, no activity is started. The null room
        // id stands for the new room about to be created.
        if (RoomPresence.warnIfBusy(activity, null)) return;
        activity.startActivity(new Intent(activity, LiveStreaming.class)
                .putExtra(EXTRA_ROOM_NAME, roomName)
                .putExtra(EXTRA_SEAT_COUNT, seatCount));
    }

    /** Joins someone's live room as a viewer; refused while another room is open. */
    public static void open(Context context, String roomId) {
        // Same busy check as `host()`, but with the room id that is about to be opened.
        if (RoomPresence.warnIfBusy(context, roomId)) return;
        context.startActivity(new Intent(context, LiveStreaming.class)
                .putExtra(EXTRA_ROOM_ID, roomId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presence or absence of this extra decides the role for the whole lifetime of the
        // screen.
        roomId = getIntent().getStringExtra(EXTRA_ROOM_ID);
        hosting = roomId == null;
        setContentView(hosting ? R.layout.activity_live_streaming : R.layout.activity_live_streaming_as_viewer);
        SystemUi.fullScreen(this);
        SecureScreen.apply(this, "secureLive");
        // Registered at once, with a null id when hosting. `onRoomReady` registers again with the
        // real id.
        RoomPresence.enter(this, roomId);

        repo = new RoomRepository(this);
        pkApi = ApiClient.get(this).create(PkApi.class);
        controller = new RoomController(this, true, this);
        bindViews();

        // Chat taps give a media uid; `userIdOf` maps it to a user id before the profile sheet
        // opens.
        chatPanel = new RoomChatPanel(this, findViewById(R.id.chatRVId), findViewById(R.id.chatEditTextId),
                findViewById(R.id.sendBtnId), uid -> showProfile(userIdOf(uid)));
        // Gift, emoji and entry events from chat are played on the overlays. Signals go to
        // `onSignal`, and join notices trigger a viewer refresh.
        chatPanel.setGiftListener(giftOverlay::play);
        chatPanel.setEmojiListener(emojiRain::spawn);
        chatPanel.setEntryListener(giftOverlay::playEntry);
        chatPanel.setSignalListener(this::onSignal);
        chatPanel.setJoinSeenListener(this::refreshViewers);
        chatPanel.setFollowCardListener(this::follow);
        // A hidden monitor's first chat line makes them seen in the room.
        chatPanel.onReveal(controller::reveal);

        chatSwipe = new ChatSwipe(findViewById(R.id.chatRVId));
        // Touches inside the bottom input area are kept out of the chat swipe gesture.
        chatSwipe.addIgnoreZone(bottomArea);
        keyboard = new KeyboardHeightProvider(this);
        // While the keyboard is open, the bottom area is lifted by its height; it is put back when
        // the keyboard closes.
        keyboard.setKeyboardListener((open, height) -> bottomArea.setTranslationY(open ? -height : 0));

        RoomSignals.register(this);
        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        // `onDestroy` unregisters it.
        ContextCompat.registerReceiver(this, endRequested,
                new IntentFilter(MediaSessionService.BROADCAST_END_REQUESTED), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Back goes through `close()`, so a host is asked before the live ends.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { close(); }
        });
        MonitorPowers.ensureLoaded(this, null);
        // The user's ids arrive asynchronously. Until then `myId` and `myShortId` are null, and no
        // signal counts as addressed to this user.
        new UserRepository(this).loadMyProfile(true, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse me) {
                if (me.account != null) {
                    myId = me.account.id;
                    myShortId = me.account.shortId;
                }
            }
            @Override public void onError(String message) {}
        });

        // A host creates the room only after mic and camera permission. A viewer joins straight
        // away, with no password.
        if (hosting) withPublishPermission(true, this::goLive);
        else controller.join(roomId, null);
        // The clock runs for both roles from the start.
        main.post(clock);
    }

    private void bindViews() {
        topBar = findViewById(R.id.topBarId);
        bottomArea = findViewById(R.id.bottomAreaId);
        controlsArea = findViewById(R.id.controlsAreaId);
        hostAvatar = findViewById(R.id.hostAvatarId);
        hostName = findViewById(R.id.hostNameId);
        hostIdText = findViewById(R.id.hostIdTextId);
        ownerDiamonds = findViewById(R.id.ownerDiamondsId);
        onlineCount = findViewById(R.id.onlineCountId);
        totalViews = findViewById(R.id.totalViewsId);
        roomGifts = findViewById(R.id.roomGiftsId);
        followBtn = findViewById(R.id.followBtnId);
        pkBar = findViewById(R.id.pkBarId);
        pkMyScore = findViewById(R.id.pkMyScoreId);
        pkTheirScore = findViewById(R.id.pkTheirScoreId);
        pkTimer = findViewById(R.id.pkTimerId);
        pkInviteDot = findViewById(R.id.pkInviteDotId);
        statsOverlay = findViewById(R.id.statsOverlayId);
        debugBar = findViewById(R.id.debugBarId);
        micBtn = findViewById(R.id.micBtnId);
        cameraBtn = findViewById(R.id.cameraControlId);
        beautyBtn = findViewById(R.id.beautyCamId);
        lockBtn = findViewById(R.id.lockBtnId);
        emojiBar = findViewById(R.id.emojiBarId);
        SystemUi.fitTopMargin(topBar);

        seatBoard = findViewById(R.id.liveSeatBoardId);
        // The board starts in host mode only for the broadcaster. `onRoomReady` switches it on for
        // a viewer who turns out to own the room.
        seatBoard.setHost(hosting);
        // The board pulls video through these binders, attaching each seat view to the engine's
        // local, remote or PK-peer stream.
        seatBoard.setBinders(new LiveSeatBoard.VideoBinder() {
            @Override public void bindLocalVideo(ViewGroup c) { controller.engine().showLocalVideo(c); }
            @Override public void bindRemoteVideo(ViewGroup c, int uid, boolean big) {
                controller.engine().showRemoteVideo(c, uid, big);
            }
            @Override public void bindPeerVideo(ViewGroup c, int uid) { controller.engine().showPkPeerVideo(c, uid); }
            @Override public void setRemoteQuality(int uid, boolean big) { controller.engine().setRemoteQuality(uid, big); }
        }, new LiveSeatBoard.OnSeatClick() {
            @Override public void onSeatClick(RoomModels.Seat seat) { seatClicked(seat); }
            @Override public void onSeatInfoClick(RoomModels.Seat seat) { if (seat.user != null) showProfile(seat.user.id); }
            @Override public void onSeatKick(RoomModels.Seat seat) { confirmSeatKick(seat); }
            @Override public void onPkEmptySeatClick(RoomModels.Seat seat, boolean peerSide) { askPkSeat(seat, peerSide); }
        });

        giftOverlay = new GiftOverlay(findViewById(R.id.giftOverlayId));
        emojiRain = new EmojiRain(findViewById(R.id.emojiRainId));
        ticker = findViewById(R.id.giftTickerId);

        RecyclerView strip = findViewById(R.id.viewersRVId);
        strip.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        viewers = new ViewerAdapter(true, m -> showProfile(m.id));
        strip.setAdapter(viewers);

        // One tappable emoji per `EmojiRain` entry. A tap sends it into chat and plays the rain
        // locally at the same moment.
        for (int i = 0; i < EmojiRain.EMOJIS.length; i++) {
            final int index = i;
            TextView e = new TextView(this);
            e.setText(EmojiRain.at(i));
            e.setTextSize(26);
            e.setPadding(12, 6, 12, 6);
            e.setOnClickListener(v -> {
                chatPanel.sendEmoji(index);
                emojiRain.spawn(index);
            });
            emojiBar.addView(e);
        }

        // `click()` skips ids missing from the current layout, since the host and viewer layouts
        // carry different buttons.
        click(R.id.closeBtnId, v -> close());
        click(R.id.emojiBtnId, v -> emojiBar.setVisibility(emojiBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        click(R.id.onlineCountId, v -> viewsSheet().show());
        click(R.id.totalViewsId, v -> showAudience());
        click(R.id.seatBtnId, v -> viewsSheet().show());
        // Opens the gift sheet with the host preselected when seat 0 has shown who they are.
        click(R.id.giftBtnId, v -> openGifts(owner != null ? owner.id : null));
        click(R.id.followBtnId, v -> follow());
        click(R.id.shareBtnId, v -> share());
        click(R.id.minimizeBtnId, v -> minimizeToFloatingWindow());
        click(R.id.micBtnId, v -> toggleMic());
        click(R.id.cameraControlId, v -> toggleCamera());
        click(R.id.switchCameraId, v -> controller.engine().switchCamera());
        // The speaker toggle changes only the engine's output and the button's alpha; no server
        // call is made.
        click(R.id.speakerBtnId, v -> {
            speakerOff = !speakerOff;
            controller.engine().setSpeakerOn(!speakerOff);
            v.setAlpha(speakerOff ? 0.5f : 1f);
        });
        click(R.id.beautyCamId, v -> toggleBeauty());
        click(R.id.lockBtnId, v -> toggleLock());
        click(R.id.PKButtonId, v -> openPk());
        // Ends this room's running PK. `pkDone` shows the server's answer and polls again, so the
        // result appears without waiting for the next tick.
        click(R.id.pkEndBtnId, v -> pkApi.end(new PkModels.RoomOnlyRequest(roomId)).enqueue(pkDone()));
        click(R.id.debugFlagBtnId, v -> sendDebugFlag());
        // Each tap advances the test step and redraws the board and the strip from lists padded by
        // `TestLive`. The `seats` and `lastMembers` fields are not reassigned.
        click(R.id.testLiveBtnId, v -> {
            testStep = TestLive.nextStep(testStep);
            seatBoard.submit(TestLive.padSeats(seats, testStep));
            viewers.submit(TestLive.padMembers(lastMembers, testStep), 0);
        });
        // The debug overlay is a hidden switch: a long press on the host's name.
        hostName.setOnLongClickListener(v -> {
            // The overlay and the debug bar are toggled together. The flag button's visibility is
            // set from the config on every long press.
            boolean show = statsOverlay.getVisibility() != View.VISIBLE;
            statsOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
            debugBar.setVisibility(show ? View.VISIBLE : View.GONE);
            findViewById(R.id.debugFlagBtnId).setVisibility(
                    AppConfigManager.get(this).current().debugFlagEnabled ? View.VISIBLE : View.GONE);
            return true;
        });
        // PK needs the feature on and PK set up in the config.
        View pkButton = findViewById(R.id.PKButtonId);
        // The PK button is hidden unless both the "pk" feature flag and the PK config's enabled
        // switch are on. The null check covers a layout without the button.
        if (pkButton != null && !(AppConfigManager.get(this).isFeatureOn("pk") && AppConfigManager.get(this).pk().enabled)) {
            pkButton.setVisibility(View.GONE);
        }
        if (!AppConfigManager.get(this).isFeatureOn("share")) findViewById(R.id.shareBtnId).setVisibility(View.GONE);
        // The gift button is hidden when `GiftAccess` refuses sending.
        if (!GiftAccess.canSend(this) && findViewById(R.id.giftBtnId) != null) findViewById(R.id.giftBtnId).setVisibility(View.GONE);
    }

    /** Sets a click listener on the view when this layout has it. */
    private void click(int id, View.OnClickListener l) {
        View v = findViewById(id);
        if (v != null) v.setOnClickListener(l);
    }

    // ─── going live / joining ─────────────────────────────────────────────────

    private void goLive() {
        // The room is created on the server as LIVE, with the title and seat count from the
        // intent. The controller then starts the session from the server's answer.
        RoomModels.CreateRoomRequest body = new RoomModels.CreateRoomRequest();
        body.type = "LIVE";
        body.name = getIntent().getStringExtra(EXTRA_ROOM_NAME);
        body.seatCount = getIntent().getIntExtra(EXTRA_SEAT_COUNT, 0);
        repo.create(body, new RoomRepository.Result<RoomModels.RoomSession>() {
            @Override public void onSuccess(RoomModels.RoomSession data) {
                // A create that succeeds after the screen started closing starts nothing.
                if (isFinishing()) return;
                controller.startWith(data);
            }
            @Override public void onError(String message) {
                // On any create error the message is shown and the screen closes, since there is
                // no room to fall back to.
                toast(message);
                finish();
            }
        });
    }

    /** A locked room asks for its password; the join is tried again with it. */
    private void askPassword(String reason) {
        EditText input = new EditText(this);
        // Numeric input, shown masked.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint(R.string.room_password_hint);
        // Not cancelable, so the dialog ends only by joining again or by leaving.
        new AlertDialog.Builder(this)
                .setTitle(R.string.room_password_title)
                .setMessage(reason)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(R.string.enter_room, (d, w) -> controller.join(roomId, input.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, (d, w) -> leave())
                .show();
    }

    @Override
    public void onRoomReady(RoomModels.RoomSession s) {
        // From here on, `onRoomClosed` no longer offers a password retry.
        ready = true;
        session = s;
        // The server's room id replaces the intent's id (null when hosting), and presence is
        // updated with it.
        roomId = s.room.id;
        RoomPresence.enter(this, roomId);
        seatBoard.setMyUid(s.agora.uid);
        // A viewer's session can still name them as owner, in which case the board gets host mode.
        if (s.me != null && s.me.isOwner && !hosting) seatBoard.setHost(true);
        // Chat rides Agora RTM, or the LiveKit meeting channel when the session is CalbeTro's.
        chatPanel.start(s);
        // Only the CalbeTro engine gets the second chat channel and the beauty button. With any
        // other engine the beauty button keeps its layout visibility.
        if (controller.engine() instanceof CalbeTroEngine) {
            chatPanel.startCalbeTro((CalbeTroEngine) controller.engine());
            if (beautyBtn != null) beautyBtn.setVisibility(View.VISIBLE);
        }
        // Only hosts start the media session service; `onDestroy` stops it for them.
        if (hosting) MediaSessionService.start(this, roomId, getIntent().getStringExtra(EXTRA_ROOM_NAME));
        ticker.start(repo, roomId);
        loadAdmins();
        // Only hosts load the block list.
        if (hosting) loadBlocked();
        showPublishControls(s.me != null && s.me.canSpeak);
        // `removeCallbacks` runs first, so a second `onRoomReady` does not start a second polling
        // loop alongside the first.
        main.removeCallbacks(pkTick);
        main.post(pkTick);
    }

    @Override
    public void onSeatsChanged(List<RoomModels.Seat> list) {
        // A seat refresh still on its way when the screen closed finds nothing to draw on.
        if (list == null || isDestroyed()) return;
        seats = list;
        // Seat 0 holds the host. The pill is redrawn only when that user changes, so ordinary seat
        // refreshes do not reload the avatar and follow state.
        RoomModels.SeatUser host = list.isEmpty() ? null : list.get(0).user;
        if (host != null && (owner == null || !host.id.equals(owner.id))) showOwner(host);
        // The crowd size counts occupied seats with a floor of 1. For example, 3 filled seats
        // gives 3, and an all-empty board still gives 1.
        int occupied = 0;
        for (RoomModels.Seat s : list) if (!s.isEmpty()) occupied++;
        controller.engine().setStageCrowd(Math.max(occupied, 1));
        // During a PK the board shows both teams from the PK state instead.
        if (pk == null) seatBoard.submit(list);
        // The views sheet is only updated once it has been built.
        if (viewsSheet != null) viewsSheet.onSeatsUpdated(list);
    }

    /** The host's pill; viewers who don't follow them get the follow button and card. */
    private void showOwner(RoomModels.SeatUser host) {
        owner = host;
        hostName.setText(host.name);
        hostIdText.setText(getString(R.string.id_prefix, host.shownId()));
        Glide.with(this).load(host.avatarUrl).placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img).into(hostAvatar);
        RoomPresence.name(this, roomId, host.name);
        // Hosts, and layouts without a follow button, stop before the follow check.
        if (hosting || followBtn == null) return;
        new UserRepository(this).loadUserProfile(host.id, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse p) {
                // The button and card appear only when the relation says we neither follow the
                // host nor are the host. A missing relation shows nothing.
                if (isFinishing() || p.relation == null || p.relation.isFollowing || p.relation.isMe) return;
                followBtn.setVisibility(View.VISIBLE);
                chatPanel.addFollowCard(host.avatarUrl, host.name);
            }
            @Override public void onError(String message) {}
        });
    }

    @Override
    public void onMyRoleChanged(boolean canSpeak, Integer seatIndex) {
        showPublishControls(canSpeak);
        // Losing the right to speak resets the mic and camera toggles and their icons. The
        // controls then start unmuted the next time they appear.
        if (!canSpeak) {
            micMuted = cameraOff = false;
            if (micBtn != null) micBtn.setImageResource(R.drawable.mic_image);
            if (cameraBtn != null) cameraBtn.setAlpha(1f);
        }
        // Our seat changed (taken or left): the others refresh theirs.
        chatPanel.sendSignal(ChatMessage.SIG_SEATS, null);
    }

    /** Mic and camera controls for whoever publishes: the host, and guests while on a seat. */
    private void showPublishControls(boolean canSpeak) {
        // A host keeps the controls from the layout; only viewers have them shown or hidden.
        if (!hosting) controlsArea.setVisibility(canSpeak ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOnlineCountChanged(int count) {
        onlineCount.setText(Numbers.compact(count));
        // The viewer list is refetched only when the count actually differs from the last one
        // seen.
        if (count != lastOnline) refreshViewers();
        lastOnline = count;
    }

    @Override
    public void onTotalViewsChanged(int views) {
        totalViews.setText(getString(R.string.live_views, Numbers.compact(views)));
    }

    @Override
    public void onRoomGiftsChanged(String diamonds) {
        roomGifts.setText(Numbers.compact(diamonds));
    }

    @Override
    public void onOwnerDiamondsChanged(String diamonds) {
        ownerDiamonds.setText(Numbers.compact(diamonds));
    }

    @Override
    public void onSpeakingChanged(Set<Integer> uids) {
        seatBoard.setSpeaking(uids);
    }

    @Override
    public void onRemoteVideoReady(int agoraUid) {
        seatBoard.refreshUid(agoraUid);
    }

    /** A failed join, a kick seen on the heartbeat, or the room ended under us. */
    @Override
    public void onRoomClosed(String reason) {
        // The password dialog opens only before the first successful join, and only when the
        // reason mentions "password" in any letter case; "Room password required" is one such
        // reason. Anything else is shown, or the default text when the reason is null, and the
        // screen leaves.
        if (!ready && reason != null && reason.toLowerCase().contains("password")) {
            askPassword(reason);
            return;
        }
        toast(reason != null ? reason : getString(R.string.live_ended));
        leave();
    }

    @Override
    public void onError(String message) {
        toast(message);
    }

    @Override
    public void onInfo(String message) {
        // An empty message only tells that the connection dropped; the engine reconnects itself.
        if (message != null && !message.isEmpty()) toast(message);
    }

    /** A room_ended push for this room. */
    @Override
    public void onRoomEnded(String endedRoomId, String reason) {
        // Pushes for other rooms, or with no room id, are ignored.
        if (endedRoomId == null || !endedRoomId.equals(roomId)) return;
        toast(reason != null && !reason.isEmpty() ? reason : getString(R.string.live_ended));
        leave();
    }

    // ─── leaving ──────────────────────────────────────────────────────────────

    /** Back and the close button: the host is asked before the live ends; a viewer just leaves. */
    private void close() {
        // A viewer leaves at once, without a dialog.
        if (!hosting) {
            leave();
            return;
        }
        new RoomConfirmDialog(this)
                .title(getString(R.string.end_live_title))
                .message(getString(R.string.end_live_message))
                .buttons(getString(R.string.end_live), getString(R.string.cancel))
                .onConfirm(this::endLive)
                .show();
    }

    private void endLive() {
        if (ending) return;
        // Set before the signal, so a repeat call returns even while the delay is pending.
        ending = true;
        chatPanel.sendSignal(ChatMessage.SIG_ENDED, null);
        // The engine disconnects as the room ends, so the signal is given a moment to go out.
        main.postDelayed(() -> controller.endRoom(this::finish), END_SIGNAL_MS);
    }

    private void leave() {
        controller.leave();
        finish();
    }

    @Override
    protected void onDestroy() {
        // All pending runnables are cleared first, so the clock, the PK poll and the result hold
        // cannot run against a destroyed screen.
        main.removeCallbacksAndMessages(null);
        // The PK peer connection is dropped before the main room is left.
        controller.engine().leavePkPeer();
        controller.leave();
        chatPanel.release();
        ticker.stop();
        giftOverlay.release();
        keyboard.release();
        // Matches the registration in `onCreate`.
        unregisterReceiver(endRequested);
        RoomSignals.unregister(this);
        RoomPresence.leave(this);
        if (hosting) MediaSessionService.stop(this);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The swipe sees every touch first. The event is then dispatched as usual, since the
        // swipe's result is not used.
        if (chatSwipe != null) chatSwipe.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    // ─── signals from the room chat ──────────────────────────────────────────

    private void onSignal(String senderUid, ChatMessage s) {
        // A signal is for this user when its target equals either the user id or the short id. A
        // null target is never for anyone.
        boolean forMe = s.targetId != null && (s.targetId.equals(myId) || s.targetId.equals(myShortId));
        switch (s.sig) {
            // The signal carries no seat data; seats are refetched from the server.
            case ChatMessage.SIG_SEATS:
                controller.refreshSeats();
                break;
            case ChatMessage.SIG_ADMINS:
                loadAdmins();
                break;
            case ChatMessage.SIG_KICKED:
                // A kick is handled like a room close with the kicked message, which toasts and
                // leaves.
                if (forMe) onRoomClosed(getString(R.string.live_kicked));
                break;
            case ChatMessage.SIG_ENDED:
                // Only non-hosts act on ENDED.
                if (!hosting) onRoomClosed(getString(R.string.live_ended));
                break;
            case ChatMessage.SIG_INVITE:
                if (forMe) askInvite(s.name);
                break;
            case ChatMessage.SIG_INVITE_REPLY:
                // Only the owner or an admin is told the answer, but every client refreshes its
                // seats.
                if (isOwner() || isAdmin(myId)) {
                    toast(getString(s.accepted ? R.string.invite_accepted : R.string.invite_declined, s.name));
                }
                controller.refreshSeats();
                break;
            default:
                break;
        }
    }

    /** The host invited us to a seat: take it, or say no. */
    private void askInvite(String from) {
        // The message names the sender when given, else the host, else nothing. Accepting asks for
        // mic and camera first; refusing answers straight away.
        new RoomConfirmDialog(this)
                .title(getString(R.string.seat_invite_title))
                .message(getString(R.string.seat_invite_message, from != null ? from : owner != null ? owner.name : ""))
                .buttons(getString(R.string.accept), getString(R.string.reject))
                .onConfirm(() -> withPublishPermission(true, () -> answerInvite(true)))
                .onCancel(() -> answerInvite(false))
                .show();
    }

    private void answerInvite(boolean accept) {
        // The invite's id does not travel in the signal, so the request list is fetched and the
        // first invite marked as this user's is answered. If none is found, nothing is sent.
        repo.listRequests(roomId, new RoomRepository.Result<RoomModels.SeatRequestListResponse>() {
            @Override public void onSuccess(RoomModels.SeatRequestListResponse data) {
                if (data.requests == null) return;
                for (RoomModels.SeatRequestItem r : data.requests) {
                    if (!r.isInvite() || !r.isMine) continue;
                    controller.respondToInvite(r.id, accept);
                    chatPanel.sendInviteReply(accept);
                    return;
                }
            }
            @Override public void onError(String message) { toast(message); }
        });
    }

    /** Seats changed under the host's hand: everyone refreshes. */
    private void rosterChanged() {
        // Others are told first, then our own copy is refetched.
        chatPanel.sendSignal(ChatMessage.SIG_SEATS, null);
        controller.refreshSeats();
    }

    // ─── people ───────────────────────────────────────────────────────────────

    private boolean isOwner() {
        // False until `onRoomReady` has stored a session.
        return session != null && session.me != null && session.me.isOwner;
    }

    private static boolean same(String id, String shortId, String wanted) {
        // Matches against either identifier; a null wanted id never matches.
        return wanted != null && (wanted.equals(id) || wanted.equals(shortId));
    }

    private boolean isAdmin(String userId) {
        for (RoomModels.RoomMember m : admins) if (same(m.id, m.shortId, userId)) return true;
        return false;
    }

    /**
     * Builds a new state from the loaded monitor powers on each call. Returns null while the
     * powers are not loaded.
     */
    private RoomModels.MonitorState monitor() {
        ApiModels.MonitorInfo p = MonitorPowers.get();
        if (p == null) return null;
        RoomModels.MonitorState m = new RoomModels.MonitorState();
        m.canSetAdmin = p.canSetAdmin;
        m.canKickBlock = p.canKickBlock;
        m.canManageSeat = p.canManageSeat;
        return m;
    }

    /** The host, an admin, or a monitor who may kick. */
    private boolean canKick() {
        RoomModels.MonitorState m = monitor();
        return isOwner() || isAdmin(myId) || (m != null && m.canKickBlock);
    }

    private void loadAdmins() {
        repo.admins(roomId, new RoomRepository.Result<RoomModels.AdminListResponse>() {
            @Override public void onSuccess(RoomModels.AdminListResponse data) {
                // Cleared only on success, so a failed fetch keeps the previous list.
                admins.clear();
                if (data.admins != null) admins.addAll(data.admins);
            }
            @Override public void onError(String message) {}
        });
    }

    private void loadBlocked() {
        repo.blockedUsers(new RoomRepository.Result<RoomModels.BlockListResponse>() {
            @Override public void onSuccess(RoomModels.BlockListResponse data) {
                blocked.clear();
                if (data.blocked != null) blocked.addAll(data.blocked);
            }
            @Override public void onError(String message) {}
        });
    }

    private void refreshViewers() {
        if (roomId == null) return;
        // Fetches page 1 with up to 50 members. The owner is dropped, and the strip is given
        // `STRIP_VIEWERS` as its count.
        repo.members(roomId, 1, 50, new RoomRepository.Result<RoomModels.MemberListResponse>() {
            @Override public void onSuccess(RoomModels.MemberListResponse data) {
                // A new list is built each time, so the object handed out earlier is never changed
                // in place.
                lastMembers = new ArrayList<>();
                if (data.members != null) {
                    for (RoomModels.RoomMember m : data.members) if (!m.isOwner) lastMembers.add(m);
                }
                viewers.submit(lastMembers, STRIP_VIEWERS);
            }
            @Override public void onError(String message) {}
        });
    }

    /** Everyone watching, with a remove button for those who may kick. */
    private void showAudience() {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        ViewerAdapter rows = new ViewerAdapter(false, m -> {
            sheet.dismiss();
            showProfile(m.id);
        });
        // The kick action appears only for those allowed by `canKick`. After a successful kick,
        // SIG_KICKED tells the removed user to leave, and the list is refetched.
        if (canKick()) rows.enableKick(m -> {
            sheet.dismiss();
            repo.kickMember(roomId, m.id, new RoomRepository.Result<RoomModels.KickMemberResponse>() {
                @Override public void onSuccess(RoomModels.KickMemberResponse data) {
                    chatPanel.sendSignal(ChatMessage.SIG_KICKED, m.id);
                    toast(getString(R.string.member_removed, m.name));
                    refreshViewers();
                }
                @Override public void onError(String message) { toast(message); }
            });
        });
        // Shows the members from the last fetch, without making a new request.
        rows.submit(lastMembers, 0);
        list.setAdapter(rows);
        sheet.setContentView(list);
        sheet.show();
    }

    /** Chat names a sender by their media uid (their short id); a profile wants their user id. */
    private String userIdOf(String uid) {
        // Searches members, then seats, then the block list for a matching short id. For example,
        // with no match, "12345" is returned unchanged and passed on as the user id.
        for (RoomModels.RoomMember m : lastMembers) if (uid.equals(m.shortId)) return m.id;
        for (RoomModels.Seat s : seats) if (s.user != null && uid.equals(s.user.shortId)) return s.user.id;
        for (RoomModels.BlockedUser b : blocked) if (uid.equals(b.shortId)) return b.id;
        return uid;
    }

    private void showProfile(String userId) {
        if (userId == null) return;
        new UserProfileSheet(this, (id, following, followers) -> {
            // Following the host from the profile sheet has the same effect as the follow button.
            if (owner != null && same(owner.id, owner.shortId, id) && following) followed();
        }).inRoom(new UserProfileSheet.RoomContext() {
            @Override public String roomId() { return roomId; }
            @Override public boolean amHost() { return isOwner(); }
            @Override public boolean isRoomOwner(String id) { return owner != null && same(owner.id, owner.shortId, id); }
            @Override public boolean isAdmin(String id) { return LiveStreaming.this.isAdmin(id); }
            @Override public boolean isBlocked(String id) {
                for (RoomModels.BlockedUser b : blocked) if (same(b.id, b.shortId, id)) return true;
                return false;
            }
            @Override public RoomModels.MonitorState monitor() { return LiveStreaming.this.monitor(); }
            @Override public void onAdminChanged(String id, boolean isAdmin) {
                chatPanel.sendSignal(ChatMessage.SIG_ADMINS, id);
                loadAdmins();
            }
            @Override public void onBlockChanged(String id, boolean isBlocked) {
                // Blocking also sends KICKED so the user leaves the room; unblocking sends no
                // signal.
                if (isBlocked) chatPanel.sendSignal(ChatMessage.SIG_KICKED, id);
                loadBlocked();
                refreshViewers();
            }
        }).show(userId);
    }

    private ViewsSheet viewsSheet() {
        // Built once and reused. `onSeatsChanged` pushes seat updates into it only after it
        // exists.
        if (viewsSheet != null) return viewsSheet;
        viewsSheet = new ViewsSheet(this, new ViewsSheet.Host() {
            @Override public boolean amHost() { return isOwner(); }
            @Override public boolean amAdmin() { return isAdmin(myId); }
            @Override public boolean amOnSeat() { return controller.isOnSeat(); }
            @Override public String roomId() { return roomId; }
            @Override public String ownerId() { return owner != null ? owner.id : null; }
            @Override public RoomModels.MonitorState monitor() { return LiveStreaming.this.monitor(); }
            @Override public List<RoomModels.Seat> seats() { return seats; }
            @Override public void onRequestSent() {
                chatPanel.sendSeatRequest();
                toast(getString(R.string.seat_request_sent));
            }
            @Override public void onInviteSent(String userId) { chatPanel.sendSignal(ChatMessage.SIG_INVITE, userId); }
            @Override public void onRosterChanged() { rosterChanged(); }
            @Override public void onMemberClick(String userId) { showProfile(userId); }
            @Override public void onLeaveSeat() { controller.leaveSeat(); }
            @Override public void withPublishPermission(boolean needCamera, Runnable action) {
                LiveStreaming.this.withPublishPermission(needCamera, action);
            }
            @Override public void onAdminChanged(String userId, boolean isAdmin) {
                chatPanel.sendSignal(ChatMessage.SIG_ADMINS, userId);
                loadAdmins();
            }
        });
        return viewsSheet;
    }

    /** Follow the host from the button or the follow card. */
    private void follow() {
        if (owner == null) return;
        repo.setFollowing(owner.id, true, new RoomRepository.Result<RoomModels.FollowResponse>() {
            @Override public void onSuccess(RoomModels.FollowResponse data) {
                // `followed` runs only when the server confirms the follow.
                if (data.isFollowing) followed();
            }
            @Override public void onError(String message) { toast(message); }
        });
    }

    private void followed() {
        // Returns early when the button is already gone, so the follow chat message goes out at
        // most once while the button was shown.
        if (followBtn == null || followBtn.getVisibility() != View.VISIBLE) return;
        followBtn.setVisibility(View.GONE);
        chatPanel.removeFollowCards();
        chatPanel.sendFollowMessage(owner.name);
    }

    // ─── seats ────────────────────────────────────────────────────────────────

    /** An empty seat is asked for; someone's seat shows who they are. */
    private void seatClicked(RoomModels.Seat seat) {
        if (seat.user != null) {
            showProfile(seat.user.id);
        } else if (!controller.isOnSeat()) {
            withPublishPermission(true, () -> controller.takeSeat(seat.index));
        }
    }

    private void confirmSeatKick(RoomModels.Seat seat) {
        if (seat.user == null) return;
        new RoomConfirmDialog(this)
                .avatar(seat.user.avatarUrl)
                .title(getString(R.string.remove_from_live))
                .message(getString(R.string.remove_from_live_message, seat.user.name))
                .buttons(getString(R.string.remove), getString(R.string.cancel))
                .onConfirm(() -> repo.kickSeat(roomId, seat.index, new RoomRepository.Result<RoomModels.SeatResponse>() {
                    @Override public void onSuccess(RoomModels.SeatResponse data) { rosterChanged(); }
                    @Override public void onError(String message) { toast(message); }
                }))
                .show();
    }

    private void toggleMic() {
        micMuted = !micMuted;
        // The runnable handed to the controller sends SEATS, so others refetch and redraw the mic
        // state.
        controller.setSelfMuted(micMuted, () -> chatPanel.sendSignal(ChatMessage.SIG_SEATS, null));
        micBtn.setImageResource(micMuted ? R.drawable.mute_image : R.drawable.mic_image);
    }

    /** Camera off shows the avatar on our seat to everyone. */
    private void toggleCamera() {
        cameraOff = !cameraOff;
        // The local camera switches at once and the server's video flag follows. On success
        // everyone refetches seats; on failure there is only a toast, and the local state stays
        // switched.
        controller.engine().setCameraOn(!cameraOff);
        cameraBtn.setAlpha(cameraOff ? 0.5f : 1f);
        repo.setVideo(roomId, !cameraOff, new RoomRepository.Result<ApiModels.SimpleResponse>() {
            @Override public void onSuccess(ApiModels.SimpleResponse data) { rosterChanged(); }
            @Override public void onError(String message) { toast(message); }
        });
    }

    private void toggleBeauty() {
        // Only the CalbeTro engine has beauty; with other engines the tap does nothing.
        if (!(controller.engine() instanceof CalbeTroEngine)) return;
        CalbeTroEngine e = (CalbeTroEngine) controller.engine();
        e.setBeauty(!e.isBeautyOn());
        beautyBtn.setSelected(e.isBeautyOn());
        beautyBtn.setAlpha(e.isBeautyOn() ? 1f : 0.5f);
    }

    /** Locking takes the host's room lock; a locked room asks before it opens again. */
    private void toggleLock() {
        // Locking goes straight to the server; only unlocking asks first.
        if (!locked) {
            setLocked(true);
            return;
        }
        new RoomConfirmDialog(this)
                .title(getString(R.string.unlock_room_title))
                .message(getString(R.string.your_room_is_locked_do_you_want_to_unlock_now))
                .buttons(getString(R.string.unlock), getString(R.string.cancel))
                .onConfirm(() -> setLocked(false))
                .show();
    }

    private void setLocked(boolean lock) {
        repo.lockRoom(roomId, lock, new RoomRepository.Result<RoomModels.LockRoomResponse>() {
            @Override public void onSuccess(RoomModels.LockRoomResponse data) {
                // `locked` flips only on success, so a failed call leaves the flag and the icon as
                // they were.
                locked = lock;
                lockBtn.setImageResource(lock ? R.drawable.room_lock_icon : R.drawable.lock_icon);
                toast(getString(lock ? R.string.room_locked : R.string.room_unlocked));
            }
            @Override public void onError(String message) { toast(message); }
        });
    }

    /** Runs the action once the mic (and the camera when asked) may be used. */
    private void withPublishPermission(boolean needCamera, Runnable action) {
        // The mic is always requested; the camera is added only when asked for.
        String[] wanted = needCamera
                ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
                : new String[]{Manifest.permission.RECORD_AUDIO};
        boolean all = true;
        for (String p : wanted) {
            // A single missing permission makes `all` false. For example, mic granted and camera
            // not gives false, and both are then requested together.
            all &= ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
        }
        if (all) {
            action.run();
            return;
        }
        pendingPublish = action;
        pendingNeedsCamera = needCamera;
        permissionAsk.launch(wanted);
    }

    // ─── gifts ────────────────────────────────────────────────────────────────

    private void openGifts(String preselectId) {
        if (roomId == null) return;
        new GiftSheet(this, new GiftSheet.Host() {
            @Override public String roomId() { return roomId; }
            @Override public String contextType() { return "LIVE"; }
            @Override public String myPublicId() { return myShortId; }
            @Override public RoomModels.RoomOwner owner() {
                // A new owner object on each call, left empty while the host is not yet known.
                RoomModels.RoomOwner o = new RoomModels.RoomOwner();
                if (owner != null) {
                    o.id = owner.id;
                    o.name = owner.name;
                    o.avatarUrl = owner.avatarUrl;
                }
                return o;
            }
            @Override public List<RoomModels.Seat> seats() { return seats; }
            @Override public void onGiftSent(ChatMessage gift) {
                chatPanel.addGiftMessage(gift);
                giftOverlay.play(gift);
            }
        }).show(preselectId);
    }

    // ─── PK ───────────────────────────────────────────────────────────────────

    private void openPk() {
        if (roomId == null) return;
        // The sheet is built once and is handed `pollPk`.
        if (pkSheet == null) pkSheet = new PkSheet(this, roomId, this::pollPk);
        // While the invite dot is showing, the sheet opens on the requests list.
        if (pkInviteDot.getVisibility() == View.VISIBLE) pkSheet.openRequests();
        else pkSheet.open();
    }

    private void pollPk() {
        if (roomId == null) return;
        pkApi.state(roomId).enqueue(new Callback<PkModels.StateResponse>() {
            @Override public void onResponse(Call<PkModels.StateResponse> c, Response<PkModels.StateResponse> r) {
                // Answers arriving while the screen is closing are dropped. Failures are silent,
                // and the next tick simply asks again.
                if (isFinishing() || isDestroyed() || !r.isSuccessful() || r.body() == null) return;
                onPk(r.body().match);
            }
            @Override public void onFailure(Call<PkModels.StateResponse> c, Throwable t) {}
        });
        // Only hosts check for incoming invites.
        if (!hosting) return;
        pkApi.invites(roomId).enqueue(new Callback<PkModels.InvitesResponse>() {
            @Override public void onResponse(Call<PkModels.InvitesResponse> c, Response<PkModels.InvitesResponse> r) {
                // The dot shows for a non-empty invite list and hides on an error status, an empty
                // body or an empty list.
                boolean any = r.isSuccessful() && r.body() != null && r.body().invites != null && !r.body().invites.isEmpty();
                pkInviteDot.setVisibility(any ? View.VISIBLE : View.GONE);
            }
            @Override public void onFailure(Call<PkModels.InvitesResponse> c, Throwable t) {}
        });
    }

    /** Our side is always on the left. */
    private void onPk(PkModels.Match m) {
        // A null match stops any PK still being shown.
        if (m == null) {
            if (pk != null) stopPk();
            return;
        }
        // `mySide` says whether we are side "a" or "b", so our side is always passed first.
        boolean mineA = "a".equals(m.mySide);
        PkModels.Side mine = mineA ? m.a : m.b, theirs = mineA ? m.b : m.a;
        // A match whose result is shown is over, whatever a late answer still says.
        if ("RUNNING".equals(m.status) && !m.id.equals(resultShown)) {
            // `startPk` runs only for a new match id, so repeated RUNNING answers only update
            // scores and seats.
            if (pk == null || !pk.id.equals(m.id)) startPk(theirs);
            pk = m;
            pkBar.setVisibility(View.VISIBLE);
            View end = findViewById(R.id.pkEndBtnId);
            // Only the room owner sees the End button.
            if (end != null) end.setVisibility(isOwner() ? View.VISIBLE : View.GONE);
            pkMyScore.setText(Numbers.compact(PkModels.scoreOf(mine.score)));
            pkTheirScore.setText(Numbers.compact(PkModels.scoreOf(theirs.score)));
            seatBoard.submitPk(mine.seats, theirs.seats, true);
        } else if (pk != null && pk.id.equals(m.id) && !m.id.equals(resultShown)) {
            pk = m;
            resultShown = m.id;
            pkMyScore.setText(Numbers.compact(PkModels.scoreOf(mine.score)));
            pkTheirScore.setText(Numbers.compact(PkModels.scoreOf(theirs.score)));
            String myLetter = mineA ? "a" : "b";
            // `winner` is "DRAW", "a" or "b". For example, if we are b and the winner is b, then
            // `won` is true and our side gets the win image while theirs gets the lose image.
            boolean draw = "DRAW".equals(m.winner), won = myLetter.equals(m.winner);
            seatBoard.showPkResult(draw ? R.drawable.pk_draw : won ? R.drawable.pk_win : R.drawable.pk_lose,
                    draw ? R.drawable.pk_draw : won ? R.drawable.pk_lose : R.drawable.pk_win);
            pkTimer.setText(draw ? R.string.pk_draw : won ? R.string.pk_won : R.string.pk_lost);
            main.postDelayed(this::stopPk, PK_RESULT_MS);
        }
    }

    /** The other side's video comes over a second, audience-only connection to their channel. */
    private void startPk(PkModels.Side theirs) {
        String name = theirs.host != null ? theirs.host.name : theirs.roomName;
        chatPanel.addSystemMessage(getString(R.string.pk_started_with, name));
        // The peer connection and the chat bridge start only on a successful token answer. A
        // failure leaves the PK bar up with no peer connection.
        pkApi.peerToken(roomId).enqueue(new Callback<PkModels.PeerTokenResponse>() {
            @Override public void onResponse(Call<PkModels.PeerTokenResponse> c, Response<PkModels.PeerTokenResponse> r) {
                PkModels.PeerTokenResponse t = r.body();
                if (isFinishing() || t == null || !t.success) return;
                // `seatBoard.refreshUid` is handed in as the callback.
                controller.engine().joinPkPeer(t.token, t.channelName, t.uid, t.wsUrl, seatBoard::refreshUid);
                chatPanel.startPkBridge(t.channelName);
            }
            @Override public void onFailure(Call<PkModels.PeerTokenResponse> c, Throwable t) {}
        });
    }

    private void stopPk() {
        // Returns at once when `pk` is already null, as when the result timer fires after a null
        // match has already stopped the PK.
        if (pk == null) return;
        pk = null;
        pkBar.setVisibility(View.GONE);
        seatBoard.clearPk();
        // The board returns to the room's own seats.
        seatBoard.submit(seats);
        controller.engine().leavePkPeer();
        chatPanel.stopPkBridge();
    }

    /** A viewer asks for an empty PK seat, on our side or (when allowed) on theirs. */
    private void askPkSeat(RoomModels.Seat seat, boolean peerSide) {
        // Owners never request PK seats. A request for a seat on the other side also needs
        // `crossSeatRequest` in the PK config.
        if (pk == null || isOwner()) return;
        if (peerSide && !AppConfigManager.get(this).pk().crossSeatRequest) return;
        PkModels.Side theirs = "a".equals(pk.mySide) ? pk.b : pk.a;
        // The request names the room whose seat is wanted: the peer's room or our own.
        pkApi.seatRequest(new PkModels.SeatRequestBody(peerSide ? theirs.roomId : roomId, seat.index)).enqueue(pkDone());
    }

    /** Shows what the server said, then asks for the PK state again. */
    private Callback<PkModels.SimpleResponse> pkDone() {
        return new Callback<PkModels.SimpleResponse>() {
            @Override public void onResponse(Call<PkModels.SimpleResponse> c, Response<PkModels.SimpleResponse> r) {
                // A server message takes priority over the generic error. A successful answer with
                // no message shows nothing, and the state is polled again either way.
                if (r.body() != null && r.body().message != null) toast(r.body().message);
                else if (!r.isSuccessful()) toast(getString(R.string.something_went_wrong));
                pollPk();
            }
            @Override public void onFailure(Call<PkModels.SimpleResponse> c, Throwable t) {
                toast(getString(R.string.no_internet));
            }
        };
    }

    // ─── share, minimise, debug ──────────────────────────────────────────────

    /** The room's link (?ls=) through the system share sheet. */
    private void share() {
        if (roomId == null) return;
        // For example, a room id of "r1" gives `SHARE_BASE_URL` followed by "?ls=r1".
        String link = Constants.SHARE_BASE_URL + "?ls=" + roomId;
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_live_subject))
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_live_text, owner != null ? owner.name : "", link));
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }

    /** Into picture-in-picture: the room keeps running in a small window. */
    @Override
    public boolean minimizeToFloatingWindow() {
        // Picture-in-picture needs API 26. Older devices, and any exception while entering, return
        // false.
        if (Build.VERSION.SDK_INT < 26) return false;
        try {
            // A 9:16 portrait window.
            return enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(9, 16))
                    .build());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration config) {
        super.onPictureInPictureModeChanged(inPip, config);
        // In picture-in-picture all chrome is hidden. The controls come back only for those who
        // may publish: the host, or someone on a seat.
        int vis = inPip ? View.GONE : View.VISIBLE;
        topBar.setVisibility(vis);
        bottomArea.setVisibility(vis);
        chatSwipe.applyVisibility(!inPip);
        if (hosting || controller.isOnSeat()) controlsArea.setVisibility(vis);
        seatBoard.setPipMode(inPip);
    }

    /** Flags this room and device for the developers, with the stats as seen now. */
    private void sendDebugFlag() {
        // The same stats text goes to the local log and, with the device maker and model, to the
        // server.
        String stats = controller.engine().stats().overlay();
        RtcDiag.note("LiveStreaming", "debug flag for " + roomId + ": " + stats);
        repo.debugFlag(roomId, Build.MANUFACTURER + " " + Build.MODEL, stats,
                new RoomRepository.Result<ApiModels.SimpleResponse>() {
                    @Override public void onSuccess(ApiModels.SimpleResponse data) { toast(data.message); }
                    @Override public void onError(String message) { toast(message); }
                });
    }

    private void toast(String message) {
        // Null or empty messages are dropped, so callers may pass server messages on as they come.
        if (message != null && !message.isEmpty()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
