package com.calbetro.zagolive.room;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.utils.Urls;

import io.agora.rtm.RtmClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Shared chat panel for the room activities. It owns the {@link RoomChat}
 * connection, the message adapter, the sender-name cache and the local
 * member's identity (name, avatar, badge, level), which it stamps onto
 * outgoing messages so other members can render them.
 */
public class RoomChatPanel {

    /** How many characters the chat input box accepts. */
    private static final int MAX_CHARS = 120;

    /** Anti-spam cooldown between messages this user sends, in ms. */
    private static final long COOLDOWN_MS = 1500;

    private final Activity activity;
    private final RecyclerView list;
    private final EditText input;
    private final UserRepository users;
    private final ChatAdapter adapter;

    /** The joined chat connection for the current room; null before {@link #start(RoomModels.RoomSession)}. */
    private RoomChat chat;
    /** The member's own profile (name + avatar URL). */
    private RoomModels.RoomOwner me;
    /** Time of the member's last sent message — guards the anti-spam cooldown. */
    private long lastSentAt;
    private GiftListener giftListener;
    private SignalListener signalListener;
    private EmojiListener emojiListener;
    private EntryListener entryListener;
    /** Fired when a follow message arrives; set by the hosting activity. */
    private Runnable followSeenListener;
    /** Fired when a join message arrives; set by the hosting activity. */
    private Runnable joinSeenListener;
    /**
     * Rate-limit for the visible chat line of an emoji reaction. The emoji
     * message is sent on every tap, but it only adds a chat line if at least
     * this many ms have passed since the last one.
     */
    private static final long EMOJI_CHAT_GAP_MS = 3000;
    private long lastEmojiChatAt;
    /** True while the user is dragging the list, so their scroll position is respected. */
    private boolean dragging;

    /**
     * When true, the panel scrolls to bottom on every adapter change. When
     * false, it leaves the position alone — set by the user dragging the list.
     */
    private boolean stickToBottom = true;
    /** This member's own entry effect, badge and level, stamped onto outgoing messages. */
    private String myEntryUrl, myBadgeUrl, myLevel, myLevelColor;
    /** Asset types of the entry effect and the badge. */
    private String myEntryType, myBadgeType;
    /** Uids whose names are currently being looked up, so a burst of messages
     *  from the same unknown sender fires only one lookup. */
    private final Set<String> askingFor = new HashSet<>();

    // MARK: - Listener interfaces + setters
    /** Raised for every gift message in the room so the hosting activity can react. */
    public interface GiftListener { void onGift(ChatMessage gift); }

    /** Raised for live-room signals so the hosting activity can react. */
    public interface SignalListener { void onSignal(String senderUid, ChatMessage signal); }

    /** Raised when an emoji reaction arrives, so the hosting activity can play
     *  a matching animation. */
    public interface EmojiListener { void onEmoji(int emojiIndex); }

    /** Raised with the entry effect URL and its asset type carried by a join
     *  message, so the hosting activity can play the entry animation. */
    public interface EntryListener { void onEntry(String entryUrl, String efType); }

    /**
     * Wires the list, scroll tracking, input limit and send actions. The profile may load
     * asynchronously, so `me` can still be null when the first messages go out.
     */
    public RoomChatPanel(Activity activity,
                         RecyclerView list,
                         EditText input,
                         View sendButton,
                         ChatAdapter.OnNameClick nameClickListener) {
        this.activity = activity;
        this.list = list;
        this.input = input;
        this.users = new UserRepository(activity);

        loadMe();

        adapter = new ChatAdapter(nameClickListener);
        LinearLayoutManager lm = new LinearLayoutManager(activity);
        // Stacking from the end keeps a short feed pinned against the bottom edge, next to the
        // input box.
        lm.setStackFromEnd(true);
        list.setLayoutManager(lm);
        list.setAdapter(adapter);

        // Rows appear and change without item animations.
        list.setItemAnimator(null);

        // Auto-scroll on every adapter change (insert, change, remove), as
        // long as the user hasn't scrolled away from the bottom.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int positionStart, int itemCount) { scrollToBottomIfSticky(); }
            @Override public void onItemRangeChanged(int positionStart, int itemCount) { scrollToBottomIfSticky(); }
            @Override public void onItemRangeChanged(int positionStart, int itemCount, Object payload) { scrollToBottomIfSticky(); }
            @Override public void onItemRangeRemoved(int positionStart, int itemCount) { scrollToBottomIfSticky(); }
        });

        // Track whether the user has dragged the list away from the bottom.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only user drags with vertical movement update the sticky flag.
                if (!dragging || dy == 0) return;
                // canScrollVertically(1) is false only when the list is at the very bottom, so a
                // drag that reaches the bottom turns sticking back on.
                stickToBottom = !rv.canScrollVertically(1);
            }

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // On release, stick to bottom only if the list landed at the bottom.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    dragging = true;
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE && dragging) {
                    dragging = false;
                    // `dragging` stays true through SETTLING, so fling movement after the finger
                    // lifts still updates the flag in onScrolled until the list goes idle.
                    stickToBottom = !rv.canScrollVertically(1);
                }
            }
        });

        // When the list viewport shrinks (e.g. the keyboard opens), jump to
        // the newest message.
        list.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Fires when the bottom edge moves up or the height shrinks. The 100 ms delay lets the
            // new layout finish before the snap.
            if (bottom < oldBottom || (bottom - top) < (oldBottom - oldTop)) {
                list.postDelayed(this::forceScrollToBottom, 100);
            }
        });

        // Cap the input to MAX_CHARS chars total.
        input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(MAX_CHARS) });

        if (sendButton != null) {
            sendButton.setOnClickListener(v -> send());
        }
        // Every IME action, including Enter, sends. Returning true consumes the action, so the
        // editor's default handling never runs.
        input.setOnEditorActionListener((v, actionId, event) -> {
            send();
            return true;
        });
    }

    /**
     * Reads the cached profile for the member's own display name and avatar
     * URL, which get stamped onto outgoing messages; loads it when no cache
     * exists yet.
     */
    private void loadMe() {
        // A cached profile fills `me` at once. Otherwise `me` stays null until the load succeeds,
        // and forever if it fails. Outgoing rows then carry null name and avatar.
        ApiModels.MeResponse cached = UserRepository.cached();
        if (cached != null) {
            me = ownerOf(cached);
            return;
        }
        users.loadMyProfile(true, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse result) { me = ownerOf(result); }
            @Override public void onError(String message) { /* keep me null */ }
        });
    }

    /** Stamps this member's own badge / level data onto an outgoing message. */
    private ChatMessage stamped(ChatMessage msg) {
        // Mutates and returns the same message, so callers may ignore the return value.
        msg.badgeUrl = myBadgeUrl;
        msg.badgeType = myBadgeType;
        msg.level = myLevel;
        msg.levelColor = myLevelColor;
        return msg;
    }

    private RoomModels.RoomOwner ownerOf(ApiModels.MeResponse me) {
        RoomModels.RoomOwner o = new RoomModels.RoomOwner();
        if (me.profile != null) {
            o.name = me.profile.name;
            o.avatarUrl = me.profile.avatarUrl;
        }
        if (me.account != null) o.id = me.account.id;
        // Level and badge fields are set here as a side effect, so they also fill in when the
        // profile arrives asynchronously.
        if (me.level != null) { myLevel = me.level.name; myLevelColor = me.level.color; }
        if (me.decorations != null) {
            ApiModels.Decoration topBadge = me.decorations.topBadge();
            if (topBadge != null) {
                // A non-empty animation URL wins over the static image URL.
                myBadgeUrl = topBadge.animationUrl != null && !topBadge.animationUrl.isEmpty()
                        ? topBadge.animationUrl : topBadge.imageUrl;
                myBadgeType = topBadge.assetType;
            }
        }
        return o;
    }
    /** Register a listener fired whenever a follow message arrives. */
    public void setFollowSeenListener(Runnable cb) { this.followSeenListener = cb; }
    /** Register a listener fired whenever a join message arrives. */
    public void setJoinSeenListener(Runnable cb) { this.joinSeenListener = cb; }
    /** Routes a tap on a follow card row up to the host activity. */
    public void setFollowCardListener(Runnable cb) { adapter.setFollowCardListener(cb); }
    /** Registers the host activity's reveal hook — called when a hidden
     *  member sends their first chat line. */
    public void onReveal(Runnable revealCallback) { this.revealListener = revealCallback; }
    private Runnable revealListener;

    /** Sends a seat request row and shows it locally. */
    public void sendSeatRequest() {
        ChatMessage sys = stamped(ChatMessage.seatRequest(
                me != null ? me.name : null, me != null ? me.avatarUrl : null));
        if (chat != null) chat.send(sys, null);
        // With no connection the row is only local. A null uid also skips the name lookup in
        // add().
        add(chat != null ? chat.myUid() : null, sys);
    }

    /** Sends a follow message naming the host and shows it locally. */
    public void sendFollowMessage(String hostDisplayName) {
        ChatMessage msg = stamped(ChatMessage.follow(me, hostDisplayName));
        if (chat != null) chat.send(msg, null);
        add(chat != null ? chat.myUid() : null, msg);
    }

    /** Adds a local follow card row. Multiple cards can stack —
     *  {@link #removeFollowCards()} clears them all. */
    public void addFollowCard(String avatarUrl, String hostName) {
        // A null uid keeps follow cards out of name resolution. They are never sent.
        add(null, ChatMessage.followCard(avatarUrl, hostName));
    }

    /** Removes every follow card row from the chat panel. */
    public void removeFollowCards() { adapter.removeFollowCards(); }

    /** Register a listener to be notified of incoming gift messages. */
    public void setGiftListener(GiftListener listener) { this.giftListener = listener; }
    /** Register a listener to be notified of incoming live-room signals. */
    public void setSignalListener(SignalListener listener) { this.signalListener = listener; }
    /** Register a listener to be notified of incoming viewer emojis. */
    public void setEmojiListener(EmojiListener listener) { this.emojiListener = listener; }

    /** Send an emoji reaction to the channel. The message goes out on every
     *  tap; it is marked silent (no chat line) unless at least
     *  {@code EMOJI_CHAT_GAP_MS} passed since the last visible line, in which
     *  case it is also added to the local feed. */
    public void sendEmoji(int emojiIndex) {
        if (chat == null) return;
        long now = System.currentTimeMillis();
        // lastEmojiChatAt starts at 0, so the first tap always gets a line. After a line at T, a
        // tap at T+1000 is silent and one at T+3000 is visible.
        boolean withChatLine = (now - lastEmojiChatAt) >= EMOJI_CHAT_GAP_MS;
        ChatMessage msg = stamped(ChatMessage.emoji(emojiIndex, me));
        // The silent flag travels with the message, and receivers return before adding a row for
        // it.
        msg.silent = !withChatLine;
        chat.send(msg, null);
        if (withChatLine) {
            lastEmojiChatAt = now;
            // Only the chat line is added locally. emojiListener is not called for this member's
            // own taps.
            add(chat.myUid(), msg);
        }
    }

    /** Register a listener to be notified of entry effects carried by join messages. */
    public void setEntryListener(EntryListener l) { this.entryListener = l; }

    /** Send a live-room signal to a member. No-op when the chat isn't connected. */
    public void sendSignal(String signal, String targetUid) {
        if (chat == null) return;
        // Signals carry only the sender name, not the badge or level data.
        ChatMessage msg = ChatMessage.signal(signal, targetUid);
        if (me != null) msg.name = me.name;
        chat.send(msg, null);
    }
    /**
     * Broadcast the accept/reject decision on a pending invite. No-op when
     * the chat isn't connected yet.
     */
    public void sendInviteReply(boolean accept) {
        if (chat == null) return;
        ChatMessage msg = ChatMessage.signal("INVITE_REPLY", null);
        msg.accepted = accept;
        if (me != null) msg.name = me.name;
        chat.send(msg, null);
    }

    /**
     * Wire up the chat connection for this room. No-op without Agora data,
     * or without an RTM token on a non-CalbeTro session.
     */
    public void start(RoomModels.RoomSession session) {
        if (session.agora == null) return;
        // An CalbeTro session may have no RTM token. The RoomChat below is then created but not
        // started, and startCalbeTro() reuses it.
        if (session.rtm == null && !session.agora.isCalbeTro()) return;
        // Capture my own entry effect and room role.
        if (session.me != null) {
            myEntryUrl  = session.me.entryUrl;
            myEntryType = session.me.entryType;
            Log.i("ENTRY_FX", "my entryUrl=" + myEntryUrl + " type=" + myEntryType);
            hiddenMonitor = session.me.isHidden();
            amOwner       = session.me.isOwner;
        }
        chat = new RoomChat(activity);
        if (session.rtm != null) {
            chat.start(session.agora.appId, session.rtm, chatListener());
        }
    }

    /** True while this member is in the room hidden; the first sent chat
     *  message clears it and fires the reveal listener. */
    private boolean hiddenMonitor;
    /** True when this panel represents the room owner. */
    private boolean amOwner;
    /**
     * The CalbeTro engine the panel is currently wired to, so
     * {@link #startCalbeTro} can no-op when called again with the same engine.
     */
    private CalbeTroEngine loomaEngine;

    /** Wire up the chat connection on an {@link CalbeTroEngine} instead of an
     *  Agora RTM channel. */
    public void startCalbeTro(CalbeTroEngine engine) {
        // Repeat calls with the same engine keep the existing connection.
        if (loomaEngine == engine && chat != null) return;
        loomaEngine = engine;
        // Reuse the existing RoomChat instance if there is one.
        if (chat == null) {
            chat = new RoomChat(activity);
        }
        // A different engine restarts the same RoomChat instance with a fresh listener.
        chat.startCalbeTro(engine, chatListener());
    }

    /**
     * Wire up the chat connection on an already-logged-in {@link RtmClient}
     * instead of owning its own.
     */
    public void attach(RtmClient client, String uid, String channel) {
        // Does nothing if any connection exists, including one created by start() or
        // startCalbeTro().
        if (chat != null) return;
        chat = new RoomChat(activity);
        chat.attach(client, uid, channel, chatListener());
    }

    /** True once a chat connection exists behind the panel. */
    public boolean isAttached() {
        return chat != null;
    }

    /** Override the name shown on the local user's own join line. The join
     *  message sent to others still carries the real name. */
    private String selfJoinLabel;
    public void setSelfJoinLabel(String label) { this.selfJoinLabel = label; }

    /** Sends a system line to the channel (when connected) and shows it locally. */
    public void broadcastSystemMessage(String text) {
        ChatMessage msg = ChatMessage.system(text);
        if (chat != null) chat.send(msg, null);
        add(null, msg);
    }

    /** Build the chat listener used by {@link #start}, {@link #startCalbeTro} and {@link #attach}. */
    private RoomChat.Listener chatListener() {
        return new RoomChat.Listener() {
            @Override public void onChatReady() {
                // Hidden members don't announce their arrival.
                if (hiddenMonitor) return;
                // Carries null name and avatar if the profile has not loaded yet.
                ChatMessage join = stamped(ChatMessage.join(me != null ? me.name : null, me != null ? me.avatarUrl : null, myEntryUrl, myEntryType));
                Log.i("ENTRY_FX", "SEND join entryUrl=" + join.entryUrl + " chat=" + (chat != null));
                if (chat != null) {
                    chat.send(join, null);
                    if (selfJoinLabel != null) {
                        // Show the local join line under the override label; the
                        // broadcast above already went out with the real name.
                        ChatMessage localJoin = stamped(ChatMessage.join(selfJoinLabel, join.avatarUrl, myEntryUrl, myEntryType));
                        add(chat.myUid(), localJoin);
                    } else {
                        add(chat.myUid(), join);
                    }
                }
                // Play our own entry effect locally.
                if (entryListener != null && myEntryUrl != null) {
                    entryListener.onEntry(myEntryUrl, myEntryType);
                }
            }
            // Unlike onChatMessage, signals here are dropped without reaching signalListener.
            // Follow and join messages do not fire the seen listeners.
            @Override public void onPeerChatMessage(String senderUid, ChatMessage msg) {
                if (msg.isSignal()) return;
                if (msg.isGift()) {
                    // Gift URLs go through Urls.mine before either the listener or the feed sees
                    // them.
                    msg.giftUrl  = Urls.mine(msg.giftUrl);
                    msg.giftIcon = Urls.mine(msg.giftIcon);
                    if (giftListener != null) giftListener.onGift(msg);
                }
                if (msg.isEmoji()) {
                    if (emojiListener != null) emojiListener.onEmoji(msg.emojiIndex);
                    // A silent emoji still plays its animation but adds no row.
                    if (msg.silent) return;
                }
                if (msg.isJoin() && entryListener != null && msg.entryUrl != null) {
                    entryListener.onEntry(msg.entryUrl, msg.entryType);
                }
                add(senderUid, msg);
            }
            @Override public void onChatMessage(String senderUid, ChatMessage msg) {
                if (msg.isSignal()) {
                    // Signals are not shown in the chat panel — only routed to the listener.
                    if (signalListener != null) signalListener.onSignal(senderUid, msg);
                    return;
                }
                // Resolve the gift URLs before they are shown or passed on.
                if (msg.isGift()) {
                    msg.giftUrl  = Urls.mine(msg.giftUrl);
                    msg.giftIcon = Urls.mine(msg.giftIcon);
                    if (giftListener != null) giftListener.onGift(msg);
                }
                // Emojis always trigger the animation; silent ones add no chat line.
                if (msg.isEmoji()) {
                    if (emojiListener != null) emojiListener.onEmoji(msg.emojiIndex);
                    if (msg.silent) return;
                }
                if (msg.isFollow() && followSeenListener != null) {
                    followSeenListener.run();
                }
                if (msg.isJoin()) {
                    if (joinSeenListener != null) joinSeenListener.run();
                    Log.i("ENTRY_FX", "RECV join from=" + senderUid + " entryUrl=" + msg.entryUrl + " listener=" + (entryListener != null));
                    if (entryListener != null && msg.entryUrl != null) entryListener.onEntry(msg.entryUrl, msg.entryType);
                }
                add(senderUid, msg);
            }
        };
    }

    /** Subscribe to a PK peer's chat channel. No-op if RoomChat isn't wired. */
    public void startPkBridge(String peerChannelId) {
        if (chat != null) chat.subscribePk(peerChannelId);
    }

    /** Stop mirroring peer chat messages into this panel. */
    public void stopPkBridge() {
        if (chat != null) chat.unsubscribePk();
    }

    /** Release the chat connection. */
    public void release() {
        if (chat != null) {
            chat.release();
            chat = null;
        }
    }

    /**
     * Appends a local, never-sent system line.
     */
    public void addSystemMessage(String text) {
        add(null, ChatMessage.system(text));
    }

    /**
     * Stamps a gift message with this member's data, sends it (when
     * connected) and adds it to the panel.
     */
    public void addGiftMessage(ChatMessage gift) {
        // Stamps the caller's object in place before sending.
        stamped(gift);
        if (chat != null) chat.send(gift, null);
        add(chat != null ? chat.myUid() : null, gift);
    }

    /** Reads the input, applies the cooldown gate, sends, clears the box. */
    public void send() {
        if (chat == null) {
            toast(activity.getString(R.string.chat_not_connected));
            return;
        }
        // Whitespace-only input is ignored and does not start the cooldown.
        String text = input.getText() == null ? "" : input.getText().toString().trim();
        if (text.isEmpty()) return;
        // Anti-spam cooldown: one message per COOLDOWN_MS.
        long now = System.currentTimeMillis();
        // With a last send at 10 000 ms, a send at 11 200 ms is 1200 ms later and is refused. The
        // text stays in the box because the return comes before clearing.
        if (now - lastSentAt < COOLDOWN_MS) {
            toast(activity.getString(R.string.chat_too_fast));
            return;
        }
        // The cooldown starts even if the send later fails.
        lastSentAt = now;
        // A hidden member's first chat message ends the hidden state.
        if (hiddenMonitor) {
            hiddenMonitor = false;
            if (revealListener != null) revealListener.run();
        }
        ChatMessage msg = stamped(ChatMessage.text(text, me));
        input.setText("");
        hideKeyboard();
        // The row is added before sending so it appears at once. The failure callback flags this
        // same object.
        add(chat.myUid(), msg);
        chat.send(msg, () -> {
            // Sending failed — flag the bubble.
            msg.failed = true;
            // notifyDataSetChanged reaches the observer's onChanged, which is not overridden, so
            // flagging a failure never scrolls.
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Append a row to the feed and kick the name-resolver if the sender name
     * isn't already on the message or in the cache.
     */
    private void add(String senderUid, ChatMessage msg) {
        // A name already on the message is kept. Otherwise the cache is used, or a lookup starts
        // and the row shows without a name until fillName() fills it in.
        if ((msg.name == null || msg.name.isEmpty()) && senderUid != null) {
            String cached = nameCache.get(senderUid);
            if (cached != null) {
                msg.name = cached;
            } else {
                resolveName(senderUid);
            }
        }
        adapter.add(new ChatAdapter.Entry(senderUid, msg));
        // No explicit scroll here — the adapter observer registered in the
        // constructor handles it.
    }

    /** Scroll to the bottom when sticky: a smooth scroll on the next frame,
     *  then a delayed instant snap once the smooth scroll has settled. Both
     *  re-read the item count so the target position is always fresh. */
    private void scrollToBottomIfSticky() {
        if (!stickToBottom) return;
        int count = adapter.getItemCount();
        if (count == 0) return;
        // Posting lets the layout include the new row before scrolling.
        list.post(() -> {
            int c = adapter.getItemCount();
            if (c > 0) list.smoothScrollToPosition(c - 1);
        });
        // Every adapter change schedules its own settle, so a burst of messages queues several
        // snaps.
        list.postDelayed(this::settleToBottom, 300);
    }

    /** Instant snap to the newest item — the settle pass after
     *  `scrollToBottomIfSticky`'s smooth call. */
    private void settleToBottom() {
        // Rechecked because the user may have dragged away during the 300 ms delay.
        if (!stickToBottom) return;
        int count = adapter.getItemCount();
        if (count > 0) list.scrollToPosition(count - 1);
    }

    /** Unconditional scroll-to-bottom that also re-enables sticking to the bottom. */
    private void forceScrollToBottom() {
        int count = adapter.getItemCount();
        if (count == 0) return;
        // Re-enables sticking so later messages keep following the bottom.
        stickToBottom = true;
        list.scrollToPosition(count - 1);
    }

    /**
     * Looks up a member's profile to fill in their display name. Deduped by
     * {@link #askingFor} so a burst of messages from the same unknown sender
     * fires one request.
     */
    private void resolveName(String uid) {
        // Set.add returns false when the uid is already present, so a lookup already in flight is
        // not repeated.
        if (!askingFor.add(uid)) return;     // already in-flight
        users.loadUserProfile(uid, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse result) {
                askingFor.remove(uid);
                // A missing name leaves the uid uncached, so a later message from that sender
                // starts a fresh lookup.
                if (result.profile == null || result.profile.name == null) return;
                nameCache.put(uid, result.profile.name);
                adapter.fillName(uid, result.profile.name);
            }
            @Override public void onError(String message) {
                // Let a later message try again.
                askingFor.remove(uid);
            }
        });
    }

    /** uid → resolved name cache so repeat messages never re-fetch. */
    private final Map<String, String> nameCache = new HashMap<>();

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        // Dropping focus keeps the box from pulling the keyboard back up.
        input.clearFocus();
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
