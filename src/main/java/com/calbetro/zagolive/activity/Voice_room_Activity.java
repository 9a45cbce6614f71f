/*
 * Runs one voice room session on screen, from entering to leaving. Once the own profile gives
 * myId, enter() opens the own room, creates one or joins one (asking for a password if it is
 * locked), and onSession then starts media, chat and the heartbeat. Seats come from RoomApi
 * (session, heartbeat, seat replies, repo.detail), while gift totals and the header come from the
 * legacy details; showSeats merges both, with the emoji and speaking state, into the grid's list.
 * Chat signals from other members trigger reloads of seats, admins or details. The left flag, set
 * once in quit(), makes late callbacks do nothing after the room is left.
 */
package com.calbetro.zagolive.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.AudienceAvatarAdapter;
import com.calbetro.zagolive.adaptar.MicSeatAdapter;
import com.calbetro.zagolive.fragment.AudienceListFragment;
import com.calbetro.zagolive.fragment.ContributionListFragment;
import com.calbetro.zagolive.fragment.GiftPopularFragment;
import com.calbetro.zagolive.model.GiftItem;
import com.calbetro.zagolive.model.MicSeat;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.ApiService;
import com.calbetro.zagolive.network.room.model.SearchUserItem;
import com.calbetro.zagolive.network.room.model.VoiceRoomResponse;
import com.calbetro.zagolive.room.CalbeTroEngine;
import com.calbetro.zagolive.room.ChatMessage;
import com.calbetro.zagolive.room.Minimizable;
import com.calbetro.zagolive.room.RoomChatPanel;
import com.calbetro.zagolive.room.RoomEngine;
import com.calbetro.zagolive.room.RoomRepository;
import com.calbetro.zagolive.room.UserProfileSheet;
import com.calbetro.zagolive.room.VoiceMedia;
import com.calbetro.zagolive.utils.DecorationManager;
import com.calbetro.zagolive.utils.FloatingRoomManager;
import com.calbetro.zagolive.utils.TokenManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The voice (party) room: the mic seats, the audience, chat, gifts, music and the room's tools.
 * The session (join, heartbeat, token renewal, seat requests, invitations, members) goes through
 * RoomApi and its seats are the ones RoomApi gives; the room's own features (details, seats taken,
 * left, muted and locked from the grid, admins, announcement, tags, mic seats, gifts, emoji,
 * ranking, follows, team PK) go through the legacy room ApiService. Media runs on VoiceMedia with
 * the provider the session names; chat on RoomChatPanel (Agora RTM, or the CalbeTro channel).
 */
public class Voice_room_Activity extends AppCompatActivity implements Minimizable, RoomEngine.Listener,
        GiftPopularFragment.OnGiftSelectedListener {

    /** The room to enter. */
    public static final String ROOM_ID = "ROOM_ID";
    /** The room as last seen, handed back by the floating window. */
    public static final String VOICE_ROOM_DATA = "VOICE_ROOM_DATA";
    /** Set when hosting a room just set up: its title, seat count and cover. */
    public static final String EXTRA_ROOM_NAME = "room_name";
    /**
     * Read only by enter() when no ROOM_ID is given; a missing count makes the new room 8 seats.
     */
    public static final String EXTRA_SEAT_COUNT = "seat_count";
    public static final String EXTRA_COVER_URL = "cover_url";
    /** Set to enter the user's own room, whose id the server knows. */
    public static final String EXTRA_MINE = "enter_mine";
    /** Signal: the room's details (announcement, tag, lock, PK) changed; others reload them. */
    static final String SIG_ROOM = "ROOM";
    /** Signal: the sender's seat shows the emoji whose image URL follows this prefix. */
    static final String SIG_EMOJI = "EMOJI:";
    /**
     * The heartbeat posts itself again each time it runs, so this is the gap between two runs.
     */
    private static final long HEARTBEAT_MS = 10_000;
    /**
     * How long a seat shows an emoji before showEmoji's timer clears it.
     */
    private static final long EMOJI_MS = 3_000;

    /**
     * Null when hosting a new room or entering the own room, until onSession takes the id from the
     * server; getRoomId() gives "" meanwhile.
     */
    private String roomId;
    /**
     * Set from the own profile before enter() runs; mySeat() and the invite check compare seat
     * users against it.
     */
    String myId;
    /** The room as the legacy details last gave it; null until they come. */
    VoiceRoomResponse.VoiceRoomData details;
    /**
     * Null until onSession; seat taps and the mic toggle do nothing while it is null.
     */
    private RoomModels.RoomSession session;
    /**
     * Created in onSession with the provider the session names; null if the room never opened,
     * which quit() allows for.
     */
    VoiceMedia media;
    RoomChatPanel chat;
    RoomRepository repo;
    ApiService api;
    VoiceRoomTools tools;
    VoiceRoomGifts gifts;
    VoiceRoomMusic music;
    /**
     * Carries the heartbeat and the emoji timeouts, so quit() can drop all of them at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Seats as RoomApi last gave them; the grid shows them with the gift totals and emoji. */
    final List<RoomModels.Seat> seats = new ArrayList<>();
    /**
     * The same list object the seat adapter holds, so showSeats clears and refills it in place
     * rather than replacing it.
     */
    private final List<MicSeat> micSeats = new ArrayList<>();
    /** Diamonds each seated user received in this room, by user id. */
    private final Map<String, Long> giftTotals = new HashMap<>();
    /** The emoji each seated user shows for a moment, by user id. */
    private final Map<String, String> seatEmoji = new HashMap<>();
    /**
     * Media uids now speaking; onSpeaking replaces the whole set and showSeats marks the matching
     * seats.
     */
    private Set<Integer> speaking = new HashSet<>();
    /** Ids of the members in the room, for the audience list. */
    private final List<String> audienceIds = new ArrayList<>();
    /**
     * User ids of the room admins from getRoomAdmins; the profile sheet asks it who is an admin.
     */
    final Set<String> adminIds = new HashSet<>();
    /** Whether the media runs as seated (mic gate open); null before the first seats. */
    private Boolean roleSeated;
    /**
     * Set once by quit(); session, seat and heartbeat callbacks that arrive afterwards check it
     * and return.
     */
    private boolean left;
    /** The own join line replays the own entrance, which the profile already played. */
    private boolean ownEntrySeen;

    private TextView nameText, idText, followBtn, onlineText, contributionText, tagText, announcementText;
    private ImageView cover, micToggle;
    private View panel;
    private FrameLayout panelContent;
    private MicSeatAdapter seatAdapter;
    private AudienceAvatarAdapter avatarAdapter;
    /**
     * Registered in onCreate because an activity result launcher must be registered before the
     * activity starts; the picked document goes to music.onPicked.
     */
    ActivityResultLauncher<String[]> musicPicker;

    /**
     * Joins an existing room by id; enter() takes the join path.
     */
    public static void open(Context context, String roomId) {
        context.startActivity(new Intent(context, Voice_room_Activity.class)
                .putExtra(ROOM_ID, roomId));
    }

    /**
     * Gives no ROOM_ID, so enter() creates a new voice room from these extras.
     */
    public static void host(Activity activity, String name, int seatCount, String coverUrl) {
        activity.startActivity(new Intent(activity, Voice_room_Activity.class)
                .putExtra(EXTRA_ROOM_NAME, name)
                .putExtra(EXTRA_SEAT_COUNT, seatCount)
                .putExtra(EXTRA_COVER_URL, coverUrl));
    }

    /**
     * Gives no ROOM_ID; enter() asks the server for the user's own room.
     */
    public static void enterMine(Activity activity) {
        activity.startActivity(new Intent(activity, Voice_room_Activity.class)
                .putExtra(EXTRA_MINE, true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_room);
        roomId = getIntent().getStringExtra(ROOM_ID);
        repo = new RoomRepository(this);
        api = ApiClient.getInstance(this).getApiService();
        tools = new VoiceRoomTools(this);
        gifts = new VoiceRoomGifts(this);
        music = new VoiceRoomMusic(this);
        // The launcher must exist before the activity is started, so it is registered here with
        // the other setup.
        musicPicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), music::onPicked);

        nameText = findViewById(R.id.roomNameId);
        idText = findViewById(R.id.roomIdTextId);
        cover = findViewById(R.id.roomCoverId);
        followBtn = findViewById(R.id.followRoomBtnId);
        onlineText = findViewById(R.id.onlineCountId);
        contributionText = findViewById(R.id.contributionId);
        tagText = findViewById(R.id.roomTagId);
        announcementText = findViewById(R.id.announcementId);
        micToggle = findViewById(R.id.micToggleId);
        panel = findViewById(R.id.voiceRoomPanelId);
        panelContent = findViewById(R.id.voiceRoomPanelContentId);

        RecyclerView grid = findViewById(R.id.micSeatRecyclerId);
        grid.setLayoutManager(new GridLayoutManager(this, 4));
        // Seats are numbered from 1 in showSeats (index + 1), so the tap turns the number back
        // into a list index: seat index 0 shows as mic 1 and a tap on it gives 0.
        seatAdapter = new MicSeatAdapter(micSeats, seat -> onSeatTapped(seat.getMicNumber() - 1));
        grid.setAdapter(seatAdapter);
        RecyclerView avatars = findViewById(R.id.onlineAvatarsId);
        avatars.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The adapter shares audienceIds, which applyDetails refills before notifying it.
        avatarAdapter = new AudienceAvatarAdapter(this, audienceIds);
        avatars.setAdapter(avatarAdapter);

        EditText input = findViewById(R.id.chatInputId);
        // A tapped chat sender opens a profile only when their media uid matches a seated user;
        // other senders are ignored.
        chat = new RoomChatPanel(this, findViewById(R.id.chatListId), input, findViewById(R.id.chatSendId),
                uid -> { RoomModels.Seat s = seatOfUid(uid); if (s != null) showProfile(s.user.id); });
        chat.setSignalListener(this::onSignal);
        chat.setGiftListener(gifts::onGiftSeen);
        // A join line in chat reloads the details, which carry the online count and avatars.
        chat.setJoinSeenListener(this::refreshDetails);
        chat.setEntryListener(this::onEntry);

        // body(-1) sends only room_id; the reply's message is shown and the details reload to flip
        // the follow label.
        followBtn.setOnClickListener(v -> call(api.toggleRoomFollow(body(-1)), r -> {
            toast(r.message);
            refreshDetails();
        }));
        onlineText.setOnClickListener(v -> showPanel(new AudienceListFragment()));
        avatars.setOnClickListener(v -> showPanel(new AudienceListFragment()));
        contributionText.setOnClickListener(v -> showPanel(new ContributionListFragment()));
        findViewById(R.id.minimizeBtnId).setOnClickListener(v -> minimizeAndGoHome());
        findViewById(R.id.exitBtnId).setOnClickListener(v -> confirmExit());
        findViewById(R.id.emojiBtnId).setOnClickListener(v -> gifts.showEmoji());
        findViewById(R.id.giftBtnId).setOnClickListener(v -> gifts.showPanel(null));
        findViewById(R.id.toolsBtnId).setOnClickListener(v -> tools.show());
        micToggle.setOnClickListener(v -> toggleMic());
        panel.setOnClickListener(v -> hidePanel());
        // Back first closes an open panel; only with no panel does it ask to exit.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (panel.getVisibility() == View.VISIBLE) hidePanel();
                else confirmExit();
            }
        });

        // Back from the floating window in a new screen: show the room as it was until it reloads.
        VoiceRoomResponse.VoiceRoomData last =
                (VoiceRoomResponse.VoiceRoomData) getIntent().getSerializableExtra(VOICE_ROOM_DATA);
        // Shows the saved room at once; the server's details replace it once they load.
        if (last != null) applyDetails(last);
        // Entering waits for the own profile, because myId is needed for the details call and seat
        // lookups; without it the screen closes.
        new UserRepository(this).loadMyProfile(false, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse me) {
                myId = me.account.id;
                enter();
            }
            @Override public void onError(String message) {
                toast(message);
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() on the newest intent; the room already entered is not entered again.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        // Returning to this screen while the bubble is up hides the bubble, so the room is shown
        // only once.
        super.onResume();
        // Back from the floating window: the room shows full screen again.
        if (FloatingRoomManager.getInstance().isMinimized()) FloatingRoomManager.getInstance().hide();
    }

    @Override
    protected void onDestroy() {
        // quit() runs before the activity is torn down; it returns at once if leaveRoom() already
        // ran it.
        quit();
        super.onDestroy();
    }

    public String getRoomId() {
        return roomId != null ? roomId : "";
    }

    public List<String> getAudienceIdList() {
        return audienceIds;
    }

    /** Opens the SVIP privileges on the given privilege, over the room. */
    public void showSvipPrivilegesBottomSheet(int privilegeIndex) {
        tools.showSvipPrivilege(privilegeIndex);
    }

    /** The gift panel's send: the gift, times the quantity, to each chosen receiver. */
    public void onGiftSelectedWithQuantity(GiftItem gift, int quantity) {
        gifts.send(gift, quantity);
    }

    @Override
    public void onGiftSelected(GiftItem gift) {
        gifts.select(gift);
    }

    /** Shows the room as a floating bubble over the app's other screens; the room goes on. */
    @Override
    public boolean minimizeToFloatingWindow() {
        FloatingRoomManager f = FloatingRoomManager.getInstance();
        // Closing the bubble leaves the room and finishes this activity.
        f.setOnCloseListener(this::leaveRoom);
        f.show(this, details != null ? details.roomName : null,
                details != null ? details.roomImageFullUrl : null, roomId, details);
        return true;
    }

    void minimizeAndGoHome() {
        minimizeToFloatingWindow();
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one,
        // while this room keeps running under the bubble.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    // ─── entering ─────────────────────────────────────────────────────────────

    private void enter() {
        // If entering fails on any of the three paths, the error is shown and the screen closes.
        RoomRepository.Result<RoomModels.RoomSession> cb = sessionResult(this::finish);
        if (getIntent().getBooleanExtra(EXTRA_MINE, false)) {
            repo.enterVoiceRoom(cb);
        } else if (roomId == null) {
            RoomModels.CreateRoomRequest req = new RoomModels.CreateRoomRequest();
            req.type = "VOICE";
            req.name = getIntent().getStringExtra(EXTRA_ROOM_NAME);
            // Hosting a fresh room: the extras from host() become the create request.
            req.seatCount = getIntent().getIntExtra(EXTRA_SEAT_COUNT, 8);
            req.coverUrl = getIntent().getStringExtra(EXTRA_COVER_URL);
            repo.create(req, cb);
        } else {
            // A locked room asks everyone but its host and admins for the password first.
            loadDetails(d -> {
                // The lock flag arrives as the string "1"; host and admins skip the password.
                if ("1".equals(d.roomLocked) && !d.imHost && !d.imAdmin) joinLocked();
                else repo.join(roomId, null, cb);
            });
        }
    }

    private void joinLocked() {
        // A failed join with the code asks for the password again by calling this method anew;
        // cancelling the prompt closes the screen.
        tools.askPassword(false, code -> repo.join(roomId, code, sessionResult(this::joinLocked)), this::finish);
    }

    /**
     * Wraps onSession so each entry path shares success handling but chooses its own error step.
     */
    private RoomRepository.Result<RoomModels.RoomSession> sessionResult(Runnable onError) {
        return new RoomRepository.Result<RoomModels.RoomSession>() {
            @Override public void onSuccess(RoomModels.RoomSession s) { onSession(s); }
            @Override public void onError(String message) {
                toast(message);
                onError.run();
            }
        };
    }

    private void onSession(RoomModels.RoomSession s) {
        // A session that arrives after the user already left is dropped.
        if (left) return;
        session = s;
        // For the create and own-room paths this is the first time the id is known, so the details
        // and admin loads come after it.
        roomId = s.room.id;
        refreshDetails();
        loadAdmins();
        media = VoiceMedia.create(this, s.agora.provider);
        media.setListener(this);
        // Whether the server already placed the user on a seat, which media uses to open the mic
        // from the start.
        boolean mine = s.me != null && s.me.seatIndex != null;
        int occupied = 0;
        // Counts seats holding a user: with 8 seats and 3 users, occupied is 3.
        for (RoomModels.Seat seat : s.seats) if (!seat.isEmpty()) occupied++;
        media.joinChannel(s.agora.appId, s.agora.token, s.agora.channelName, s.agora.uid, s.agora.wsUrl, occupied, mine);
        // media must exist before this, since applySeats sets the client role on it.
        applySeats(s.seats);
        chat.start(s);
        // With the CalbeTro provider the chat runs on the same engine as the media.
        if (media.isCalbeTro()) chat.startCalbeTro((CalbeTroEngine) media.driver());
        // The first heartbeat comes one interval after entering; it reposts itself from then on.
        main.postDelayed(heartbeat, HEARTBEAT_MS);
        playOwnEntrance();
    }

    /** The own profile's decorations into TokenManager, then the own vehicle's entrance. */
    private void playOwnEntrance() {
        // The profile call loads the own decorations, saves the user id to TokenManager, then
        // plays the own vehicle entrance.
        call(api.getProfile(), p -> {
            DecorationManager.loadDecorationsFromProfile(this, p);
            if (p.getUsers() != null) TokenManager.getInstance(this).saveUserId(p.getUsers().getUser_id());
            DecorationManager.showVehicleEntrance(this);
        });
    }

    /** Someone's join line carried their entrance; the own one played from the profile. */
    private void onEntry(String url, String type) {
        // The first own entrance seen in chat is skipped because playOwnEntrance already showed
        // it; later ones, and everyone else's, play.
        if (!ownEntrySeen && session.me != null && url.equals(session.me.entryUrl)) {
            ownEntrySeen = true;
            return;
        }
        DecorationManager.showSpecificVehicleEntrance(this, url);
    }

    // ─── room state ───────────────────────────────────────────────────────────

    void refreshDetails() {
        // No follow-up, so a failed load is silent and leaves the room as it was.
        loadDetails(null);
    }

    /** The legacy details; without them at all (then set) the room can't open. */
    private void loadDetails(Consumer<VoiceRoomResponse.VoiceRoomData> then) {
        // With a follow-up (entering), a failed or empty reply shows an error and closes the
        // screen; without one, failures are ignored.
        api.getVoiceRoomDetails(roomId, myId).enqueue(new Callback<VoiceRoomResponse>() {
            @Override public void onResponse(Call<VoiceRoomResponse> c, Response<VoiceRoomResponse> r) {
                // A reply that lands after the screen is gone is dropped.
                if (isDestroyed()) return;
                if (r.isSuccessful() && r.body() != null && r.body().data != null) {
                    applyDetails(r.body().data);
                    if (then != null) then.accept(r.body().data);
                } else if (then != null) {
                    toast(errorOf(r));
                    finish();
                }
            }
            @Override public void onFailure(Call<VoiceRoomResponse> c, Throwable t) {
                if (then != null && !isDestroyed()) {
                    toast(getString(R.string.no_internet));
                    finish();
                }
            }
        });
    }

    /**
     * Replaces details, redraws the header, rebuilds gift totals and the audience from the reply,
     * then redraws the seats with the new totals.
     */
    private void applyDetails(VoiceRoomResponse.VoiceRoomData d) {
        details = d;
        nameText.setText(d.roomName);
        idText.setText(getString(R.string.id_prefix, d.roomId));
        Glide.with(this).load(d.roomImageFullUrl).placeholder(R.drawable.ic_empty_party).into(cover);
        // The host can't follow their own room, so the button is hidden for them.
        followBtn.setVisibility(d.imHost ? View.GONE : View.VISIBLE);
        followBtn.setText(d.isRoomFollowed ? R.string.following : R.string.follow);
        onlineText.setText(d.onlineCount);
        contributionText.setText(getString(R.string.room_contribution_n, d.roomContribution));
        tagText.setText(d.roomTag);
        tagText.setVisibility(d.roomTag != null && !d.roomTag.isEmpty() ? View.VISIBLE : View.GONE);
        announcementText.setText(d.announcement != null && !d.announcement.isEmpty()
                ? d.announcement : getString(R.string.voice_room_welcome_msg));
        // Totals are rebuilt from scratch, so a user no longer on a legacy seat loses their shown
        // total.
        giftTotals.clear();
        if (d.seats != null) {
            for (VoiceRoomResponse.MicSeatResponse s : d.seats) {
                if (s.userId != null) giftTotals.put(s.userId, s.seatGiftTotal);
            }
        }
        audienceIds.clear();
        if (d.onlineUsersAvatars != null) {
            for (VoiceRoomResponse.OnlineUserAvatar a : d.onlineUsersAvatars) audienceIds.add(a.userId);
        }
        avatarAdapter.notifyDataSetChanged();
        // Tells any open audience list, through a local broadcast, to reload.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_REFRESH_AUDIENCE"));
        showSeats();
    }

    void loadAdmins() {
        // The set is cleared and refilled only on success; a failed call keeps the old admins and
        // shows a toast.
        call(api.getRoomAdmins(roomId), r -> {
            adminIds.clear();
            if (r.getData() != null) {
                for (SearchUserItem a : r.getData()) adminIds.add(a.getUsers().getUserId());
            }
        });
    }

    void refreshSeats() {
        // Reloads seats through RoomApi; errors are ignored and a reply without seats keeps the
        // current ones.
        repo.detail(roomId, new RoomRepository.Result<RoomModels.RoomDetail>() {
            @Override public void onSuccess(RoomModels.RoomDetail d) { if (d.seats != null) applySeats(d.seats); }
            @Override public void onError(String message) {}
        });
    }

    /**
     * Takes RoomApi's seats, sets the mic role and mute to match the own seat, then redraws.
     */
    void applySeats(List<RoomModels.Seat> next) {
        if (left) return;
        seats.clear();
        if (next != null) seats.addAll(next);
        RoomModels.Seat me = mySeat();
        boolean nowSeated = me != null;
        // The mic gate follows the seat: open on a seat, shut off it.
        if (roleSeated == null || roleSeated != nowSeated) {
            roleSeated = nowSeated;
            media.setClientRole(nowSeated ? 1 : 2);
        }
        // A seat the host muted stays silent whatever its user wants.
        if (me != null) media.muteLocalAudioStream(me.isMuted || me.isSelfMuted);
        // The icon shows muted if either the host or the user muted the seat.
        micToggle.setImageResource(me != null && (me.isMuted || me.isSelfMuted) ? R.drawable.mute_image : R.drawable.mic_image);
        // Off a seat the mic button is dimmed; tapping it then asks for a seat.
        micToggle.setAlpha(nowSeated ? 1f : 0.5f);
        showSeats();
        tools.onSeatsChanged();
    }

    /**
     * Rebuilds every grid cell from the seats plus the gift totals, emoji and speaking set.
     */
    private void showSeats() {
        micSeats.clear();
        for (RoomModels.Seat s : seats) {
            // Mic numbers start at 1; the tap listener subtracts 1 to get back the index.
            MicSeat m = new MicSeat(s.index + 1, s.user != null ? s.user.name : null,
                    s.user != null ? s.user.avatarUrl : null, s.isLocked, s.user != null);
            if (s.user != null) {
                m.setUserId(s.user.id);
                m.setAgoraUid(s.user.agoraUid);
                m.setMuted(s.isMuted || s.isSelfMuted);
                // A seated user with no recorded total shows 0.
                m.setGiftTotal(giftTotals.containsKey(s.user.id) ? giftTotals.get(s.user.id) : 0);
                m.setActiveEmojiUrl(seatEmoji.get(s.user.id));
                m.setSpeaking(speaking.contains(s.user.agoraUid));
            }
            micSeats.add(m);
        }
        seatAdapter.notifyDataSetChanged();
    }

    /**
     * The seat holding myId, or null when unseated or before myId is set.
     */
    RoomModels.Seat mySeat() {
        for (RoomModels.Seat s : seats) if (s.user != null && s.user.id.equals(myId)) return s;
        return null;
    }

    private RoomModels.Seat seatOfUid(String uid) {
        for (RoomModels.Seat s : seats) {
            // Chat gives the sender's media uid as text, so it is compared with the seat's uid as
            // a string.
            if (s.user != null && String.valueOf(s.user.agoraUid).equals(uid)) return s;
        }
        return null;
    }

    /**
     * Prefers the legacy details; before they load, the session's owner flag decides, and with
     * neither it is false.
     */
    boolean amHost() { return details != null ? details.imHost : session != null && session.me != null && session.me.isOwner; }

    /**
     * Moderators are the host and the admins named by the legacy details.
     */
    boolean amModerator() { return amHost() || (details != null && details.imAdmin); }

    String ownerId() { return details != null ? details.userId : null; }

    /**
     * Each run reports presence; a kicked reply leaves the room, otherwise the online count and
     * seats update.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (left) return;
            repo.heartbeat(roomId, new RoomRepository.Result<RoomModels.HeartbeatResponse>() {
                @Override public void onSuccess(RoomModels.HeartbeatResponse d) {
                    if (left) return;
                    if (d.kicked) {
                        toast(getString(R.string.removed_from_room));
                        leaveRoom();
                        return;
                    }
                    onlineText.setText(String.valueOf(d.onlineCount));
                    if (d.seats != null) applySeats(d.seats);
                }
                @Override public void onError(String message) {}
            });
            // Reposted whatever the reply; it stops because quit() removes it and left makes later
            // runs return.
            main.postDelayed(this, HEARTBEAT_MS);
        }
    };

    // ─── seats ────────────────────────────────────────────────────────────────

    private void onSeatTapped(int index) {
        // Taps before the session or beyond the seat list are ignored.
        if (session == null || index >= seats.size()) return;
        RoomModels.Seat s = seats.get(index);
        // An empty seat for a non-moderator is taken, or refused if locked; empty seats for
        // moderators, the own seat, or any seat for a moderator open the seat sheet; others open
        // the user's profile.
        if (s.user == null && !amModerator()) {
            if (s.isLocked) toast(getString(R.string.seat_locked));
            else takeSeat(index);
        } else if (s.user == null || s.user.id.equals(myId) || amModerator()) {
            tools.seatSheet(s);
        } else {
            showProfile(s.user.id);
        }
    }

    /**
     * These legacy calls reply with the room details, which seatCall applies before reloading
     * RoomApi's seats.
     */
    void takeSeat(int index) { seatCall(api.takeSeat(body(index))); }

    void leaveSeat() { seatCall(api.leaveSeat(body(-1))); }

    void toggleLock(int index) { seatCall(api.toggleLockSeat(body(index))); }

    void toggleSeatMute(int index) { seatCall(api.toggleMuteSeat(body(index))); }

    /**
     * Kicking goes through RoomApi, whose reply is handled by seatResult.
     */
    void kick(RoomModels.Seat s) { repo.kickSeat(roomId, s.index, seatResult()); }

    /** The own mic: muted or opened on a seat; off a seat it asks for one. */
    void toggleMic() {
        // Needs a session; off a seat the button requests one instead of muting.
        if (session == null) return;
        if (mySeat() == null) {
            // Asks for an audio seat; the reply may be pending until a moderator accepts.
            repo.joinSeat(roomId, "AUDIO", seatResult());
            return;
        }
        // Flips the media's own mute state, not the seat's server flag.
        boolean mute = !media.isMicMuted();
        repo.selfMute(roomId, mute, new RoomRepository.Result<ApiModels.SimpleResponse>() {
            @Override public void onSuccess(ApiModels.SimpleResponse data) {
                RoomModels.Seat me = mySeat();
                // A host mute keeps the mic silent even when the user unmutes.
                media.muteLocalAudioStream(mute || (me != null && me.isMuted));
                seatsChanged();
            }
            @Override public void onError(String message) { toast(message); }
        });
    }

    /** Seats changed here: reload them and tell the others to. */
    void seatsChanged() {
        // Reloads the seats here and signals the others to reload theirs.
        refreshSeats();
        chat.sendSignal(ChatMessage.SIG_SEATS, null);
    }

    /**
     * Applies the legacy reply's details, then reloads RoomApi's seats and signals the others.
     */
    private void seatCall(Call<VoiceRoomResponse> c) {
        call(c, r -> {
            applyDetails(r.data);
            seatsChanged();
        });
    }

    RoomRepository.Result<RoomModels.SeatResponse> seatResult() {
        return new RoomRepository.Result<RoomModels.SeatResponse>() {
            @Override public void onSuccess(RoomModels.SeatResponse d) {
                // A pending reply means the seat needs approval: the message is shown, a request
                // goes out through chat, and seats stay as they are.
                if (d.pending) {
                    toast(d.message);
                    chat.sendSeatRequest();
                    return;
                }
                if (d.seats != null) applySeats(d.seats);
                chat.sendSignal(ChatMessage.SIG_SEATS, null);
            }
            @Override public void onError(String message) { toast(message); }
        };
    }

    /**
     * A negative index leaves seat_index out: body(2) gives room_id and seat_index 2, body(-1)
     * gives only room_id.
     */
    Map<String, Object> body(int seatIndex) {
        Map<String, Object> b = new HashMap<>();
        b.put("room_id", roomId);
        if (seatIndex >= 0) b.put("seat_index", seatIndex);
        return b;
    }

    // ─── signals and media ────────────────────────────────────────────────────

    private void onSignal(String senderUid, ChatMessage msg) {
        if (msg.sig == null) return;
        // The emoji signal carries its URL after the prefix, so it is checked before the switch;
        // only a seated sender's seat shows it.
        if (msg.sig.startsWith(SIG_EMOJI)) {
            RoomModels.Seat s = seatOfUid(senderUid);
            if (s != null) showEmoji(s.user.id, msg.sig.substring(SIG_EMOJI.length()));
            return;
        }
        switch (msg.sig) {
            case ChatMessage.SIG_SEATS:
            case ChatMessage.SIG_INVITE_REPLY:
                refreshSeats();
                break;
            case ChatMessage.SIG_ADMINS:
                loadAdmins();
                refreshDetails();
                break;
            case SIG_ROOM:
                refreshDetails();
                break;
            case ChatMessage.SIG_INVITE:
                // An invitation is shown only to the user it names.
                if (myId.equals(msg.targetId)) tools.showMicInvitation();
                break;
            default:
                break;
        }
    }

    /**
     * A timer clears the emoji only if it is still the one set: emoji A at 0 s and B at 2 s keep B
     * past 3 s, and B's own timer clears it at 5 s.
     */
    void showEmoji(String userId, String url) {
        seatEmoji.put(userId, url);
        showSeats();
        main.postDelayed(() -> {
            if (url.equals(seatEmoji.get(userId))) {
                seatEmoji.remove(userId);
                showSeats();
            }
        }, EMOJI_MS);
    }

    /**
     * Media callbacks: joining or reconnecting reloads seats, and members coming or going reload
     * the details.
     */
    @Override public void onJoined(int selfUid) { refreshSeats(); }

    @Override public void onUserJoined(int uid) { refreshDetails(); }

    @Override public void onUserLeft(int uid) { refreshDetails(); }

    @Override public void onRemoteVideoReady(int uid) {}

    /**
     * Marks the speaking seats, passes the set to the tools, and shows the bubble as speaking when
     * anyone speaks.
     */
    @Override public void onSpeaking(Set<Integer> uids) {
        speaking = uids;
        showSeats();
        tools.onSpeaking(uids);
        FloatingRoomManager.getInstance().setSpeaking(!uids.isEmpty());
    }

    @Override public void onTokenExpiring() {
        // Renews the media token through RoomApi; the new token is ignored once the room is left,
        // and errors are dropped.
        repo.renewToken(roomId, new RoomRepository.Result<RoomModels.TokenResponse>() {
            @Override public void onSuccess(RoomModels.TokenResponse d) {
                if (d.agora != null && !left) media.driver().renewToken(d.agora.token);
            }
            @Override public void onError(String message) {}
        });
    }

    @Override public void onConnectionLost() { toast(getString(R.string.no_internet)); }

    @Override public void onConnectionRestored() { refreshSeats(); }

    @Override public void onError(String message) { toast(message); }

    // ─── people ───────────────────────────────────────────────────────────────

    void showProfile(String userId) {
        // The profile sheet works in room context: host and admins come from this screen, nobody
        // counts as blocked, and an admin change reloads and signals.
        new UserProfileSheet(this, (id, following, followers) -> {}).inRoom(new UserProfileSheet.RoomContext() {
            @Override public String roomId() { return roomId; }
            @Override public boolean amHost() { return Voice_room_Activity.this.amHost(); }
            @Override public boolean isRoomOwner(String id) { return id.equals(ownerId()); }
            @Override public boolean isAdmin(String id) { return adminIds.contains(id); }
            @Override public boolean isBlocked(String id) { return false; }
            @Override public RoomModels.MonitorState monitor() { return null; }
            @Override public void onAdminChanged(String id, boolean isAdmin) { adminsChanged(); }
            @Override public void onBlockChanged(String id, boolean isBlocked) {}
        }).show(userId);
    }

    /**
     * Reloads admins and details here, then signals the others to do the same.
     */
    void adminsChanged() {
        loadAdmins();
        refreshDetails();
        chat.sendSignal(ChatMessage.SIG_ADMINS, null);
    }

    // ─── panels over the room ─────────────────────────────────────────────────

    void showPanel(Fragment fragment) {
        // Hides any open content first, so the panel holds one fragment or view at a time.
        hidePanel();
        panel.setVisibility(View.VISIBLE);
        // commitNow makes the fragment findable at once, which hidePanel relies on to remove it.
        getSupportFragmentManager().beginTransaction().replace(R.id.voiceRoomPanelContentId, fragment).commitNow();
    }

    void showPanel(View view) {
        hidePanel();
        panel.setVisibility(View.VISIBLE);
        panelContent.addView(view);
    }

    /**
     * Removes a fragment and any added views, then hides the panel.
     */
    void hidePanel() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.voiceRoomPanelContentId);
        if (f != null) getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        panelContent.removeAllViews();
        panel.setVisibility(View.GONE);
    }

    // ─── leaving ──────────────────────────────────────────────────────────────

    void confirmExit() {
        // The tools show the exit choice; leaving itself runs through leaveRoom().
        tools.confirmExit();
    }

    void leaveRoom() {
        // quit() first, so everything stops before the screen finishes.
        quit();
        finish();
    }

    /** Out of the room once: heartbeat, chat and media stop, the server hears it. */
    private void quit() {
        // left makes a second call, such as from onDestroy after leaveRoom, return at once.
        if (left) return;
        left = true;
        // Drops the pending heartbeat and emoji timeouts.
        main.removeCallbacksAndMessages(null);
        music.stop();
        chat.release();
        // media is null when no session ever started.
        if (media != null) media.leaveChannel();
        // The server is told only when both ids are known; its reply is ignored.
        if (roomId != null && myId != null) call(api.leaveVoiceRoom(roomId, myId), r -> {});
        if (FloatingRoomManager.getInstance().isMinimized()) FloatingRoomManager.getInstance().hide();
    }

    // ─── legacy calls ─────────────────────────────────────────────────────────

    /** A legacy call: the body on success, else its message as a toast. */
    <T> void call(Call<T> c, Consumer<T> ok) {
        // No failure step: errors only show a toast.
        call(c, ok, null);
    }

    /** As above; on failure {@code failed} runs too, when given. */
    <T> void call(Call<T> c, Consumer<T> ok, Runnable failed) {
        c.enqueue(new Callback<T>() {
            @Override public void onResponse(Call<T> call, Response<T> r) {
                // Replies for a destroyed screen are dropped, so neither step runs.
                if (isDestroyed()) return;
                if (r.isSuccessful() && r.body() != null) {
                    ok.accept(r.body());
                    return;
                }
                toast(errorOf(r));
                if (failed != null) failed.run();
            }
            @Override public void onFailure(Call<T> call, Throwable t) {
                if (isDestroyed()) return;
                toast(getString(R.string.no_internet));
                if (failed != null) failed.run();
            }
        });
    }

    /**
     * Reads the "message" field of a JSON error body; a missing body or any parse error falls back
     * to the generic text.
     */
    String errorOf(Response<?> r) {
        try {
            if (r.errorBody() != null) return new JSONObject(r.errorBody().string()).getString("message");
        } catch (Exception ignored) { }
        return getString(R.string.something_went_wrong);
    }

    void toast(String message) {
        // Null or empty messages show nothing, so callers can pass server messages without
        // checking.
        if (message != null && !message.isEmpty()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
