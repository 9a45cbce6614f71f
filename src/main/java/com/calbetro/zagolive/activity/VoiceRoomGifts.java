/*
 * Helper owned by Voice_room_Activity that drives gift sending and seat emoji, reading the
 * activity's seats, ids, api, chat and toast helpers. showPanel rebuilds the panel each time,
 * refilling three parallel lists (targets, targetIds, targetNames) from the occupied seats; send
 * later walks them by index to collect receivers, so they must stay aligned. select sets the gift
 * the send button reads, and a successful send goes to sent, which posts a chat message, may play
 * an overlay, and reloads the room details and balance. showSheet hands single-user gifting to
 * GiftSheet, while showEmoji and showOnSeat pick an emoji and broadcast it.
 */
package com.calbetro.zagolive.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.EmojiGridAdapter;
import com.calbetro.zagolive.adaptar.VoiceRoomGiftTargetAdapter;
import com.calbetro.zagolive.fragment.DynamicGiftFragment;
import com.calbetro.zagolive.fragment.GiftFestivalFragment;
import com.calbetro.zagolive.fragment.GiftLuckyFragment;
import com.calbetro.zagolive.fragment.GiftLuxuryFragment;
import com.calbetro.zagolive.fragment.GiftPopularFragment;
import com.calbetro.zagolive.model.GiftItem;
import com.calbetro.zagolive.model.GiftTarget;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.model.EmojiCategory;
import com.calbetro.zagolive.network.room.model.EmojiItem;
import com.calbetro.zagolive.network.room.model.GiftCategoryResponse;
import com.calbetro.zagolive.network.room.model.GiftSendRequest;
import com.calbetro.zagolive.network.room.model.GiftSendResponse;
import com.calbetro.zagolive.room.ChatMessage;
import com.calbetro.zagolive.room.GiftSheet;
import com.calbetro.zagolive.utils.DecorationManager;
import com.calbetro.zagolive.utils.InsufficientDiamondsDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The voice room's gifts and seat emoji: the gift panel (receivers on the seats, a page per gift
 * category, quantity, send), GiftSheet for a gift to one seated user, gifts others sent, and the
 * emoji a seated user shows on their seat.
 */
class VoiceRoomGifts {

    /**
     * Source of room state (seats, myId, ownerId) and of the api, chat and toast helpers used
     * throughout.
     */
    private final Voice_room_Activity activity;
    /**
     * One entry per occupied seat except the own one; index i here matches index i in the id and
     * name lists.
     */
    private final List<GiftTarget> targets = new ArrayList<>();
    /** The user ids and names of the targets, in their order. */
    private final List<String> targetIds = new ArrayList<>(), targetNames = new ArrayList<>();
    /**
     * The chosen gift; reset to null whenever a panel opens, so send asks for a choice first.
     */
    private GiftItem selected;
    /**
     * Quantity the send button applies; reset to 1 each time a panel opens.
     */
    private int quantity = 1;
    /**
     * Points at the most recently built panel; loadBalance writes into it when the profile
     * arrives.
     */
    private TextView balanceText;

    VoiceRoomGifts(Voice_room_Activity activity) {
        this.activity = activity;
    }

    /** The gift panel over the room; the preselected user (or else the host) gets the gift. */
    void showPanel(String preselectId) {
        View root = LayoutInflater.from(activity).inflate(R.layout.voice_room_gift_bottom_sheet, null);
        // All three lists are cleared together so their index alignment restarts from zero for
        // this panel.
        targets.clear();
        targetIds.clear();
        targetNames.clear();
        for (RoomModels.Seat s : activity.seats) {
            // The own seat is skipped so the user never gifts themselves; empty seats have no
            // user.
            if (s.user == null || s.user.id.equals(activity.myId)) continue;
            GiftTarget t = new GiftTarget(s.user.avatarUrl, s.user.id.equals(activity.ownerId()), "");
            // Without a preselected id the owner starts selected; if nobody matches, nothing is
            // selected and send will ask for a receiver.
            t.setSelected(s.user.id.equals(preselectId != null ? preselectId : activity.ownerId()));
            targets.add(t);
            targetIds.add(s.user.id);
            targetNames.add(s.user.name);
        }
        RecyclerView targetList = root.findViewById(R.id.giftTargetsId);
        targetList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        VoiceRoomGiftTargetAdapter targetAdapter = new VoiceRoomGiftTargetAdapter(targets, t -> {
            // Tapping toggles, so several receivers can be chosen at once.
            t.setSelected(!t.isSelected());
            targetList.getAdapter().notifyDataSetChanged();
        });
        targetList.setAdapter(targetAdapter);
        root.findViewById(R.id.btnSelectAll).setOnClickListener(v -> {
            for (GiftTarget t : targets) t.setSelected(true);
            targetAdapter.notifyDataSetChanged();
        });
        // With nobody else seated, the no-target note shows.
        root.findViewById(R.id.giftNoTargetId).setVisibility(targets.isEmpty() ? View.VISIBLE : View.GONE);

        int[] qtyIds = {R.id.giftQty1Id, R.id.giftQty10Id, R.id.giftQty20Id, R.id.giftQty50Id};
        int[] qtys = {1, 10, 20, 50};
        quantity = 1;
        // Example: tapping the 20 button sets quantity to 20 and marks only that button selected;
        // q is copied per iteration so each lambda keeps its own value.
        for (int i = 0; i < qtyIds.length; i++) {
            int q = qtys[i];
            root.findViewById(qtyIds[i]).setOnClickListener(v -> {
                quantity = q;
                for (int id : qtyIds) root.findViewById(id).setSelected(id == v.getId());
            });
        }
        root.findViewById(R.id.giftSendId).setOnClickListener(v -> {
            if (selected == null) activity.toast(activity.getString(R.string.choose_a_gift));
            else send(selected, quantity);
        });
        balanceText = root.findViewById(R.id.giftBalanceId);
        loadBalance();

        ViewPager2 pager = root.findViewById(R.id.giftPagerId);
        LinearLayout tabs = root.findViewById(R.id.giftCategoryTabsId);
        // Categories load asynchronously: the pager and tabs stay empty until they arrive, while
        // the panel is already shown.
        activity.call(activity.api.getGiftCategories(), r -> {
            List<GiftCategoryResponse.Category> categories = r.getData();
            // The pager adapter is bound to the activity, so the gift pages are the activity's
            // fragments.
            pager.setAdapter(new FragmentStateAdapter(activity) {
                @NonNull @Override public Fragment createFragment(int position) { return page(categories.get(position)); }
                @Override public int getItemCount() { return categories.size(); }
            });
            for (int i = 0; i < categories.size(); i++) {
                int page = i;
                TextView tab = (TextView) LayoutInflater.from(activity).inflate(R.layout.item_gift_tab, tabs, false);
                tab.setText(categories.get(i).getName());
                tab.setOnClickListener(v -> pager.setCurrentItem(page));
                tabs.addView(tab);
            }
            // Keeps the tab highlight in step with swipes as well as taps, since a tap only moves
            // the pager.
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override public void onPageSelected(int position) {
                    for (int i = 0; i < tabs.getChildCount(); i++) tabs.getChildAt(i).setSelected(i == position);
                }
            });
        });
        // Cleared just before showing, so a gift chosen in an earlier panel is not sent from this
        // one.
        selected = null;
        activity.showPanel(root);
    }

    /** The named categories have their own pages; any other one a page of its id. */
    private static Fragment page(GiftCategoryResponse.Category c) {
        // Matching is by exact, case-sensitive name; a category named "popular" would get a
        // DynamicGiftFragment.
        switch (c.getName()) {
            case "Popular": return new GiftPopularFragment();
            case "Lucky": return new GiftLuckyFragment();
            case "Luxury": return new GiftLuxuryFragment();
            case "Festival": return new GiftFestivalFragment();
            default: return DynamicGiftFragment.newInstance(c.getId(), c.getName());
        }
    }

    void select(GiftItem gift) {
        selected = gift;
    }

    private void loadBalance() {
        new UserRepository(activity).loadMyProfile(false, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse me) {
                // Writes only if a panel has been built; an error leaves the old balance text.
                if (balanceText != null) balanceText.setText(String.valueOf(me.wallet("DIAMOND")));
            }
            @Override public void onError(String message) {}
        });
    }

    /** The gift, times the quantity, to each chosen receiver; the server takes the diamonds or refuses. */
    void send(GiftItem gift, int count) {
        List<String> to = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Collects the id and name at the same index as each selected target.
        for (int i = 0; i < targets.size(); i++) {
            if (!targets.get(i).isSelected()) continue;
            to.add(targetIds.get(i));
            names.add(targetNames.get(i));
        }
        // Example: three seated users with none selected gives a toast asking for a receiver and
        // sends no request.
        if (to.isEmpty()) {
            activity.toast(activity.getString(R.string.choose_gift_receiver));
            return;
        }
        // One request carries all receivers, the gift id, the quantity and the room as VOICE_ROOM
        // context.
        GiftSendRequest req = new GiftSendRequest(to, gift.getId());
        req.setQuantity(count);
        req.setContext("VOICE_ROOM", activity.getRoomId());
        activity.api.sendGift(req).enqueue(new Callback<GiftSendResponse>() {
            @Override public void onResponse(Call<GiftSendResponse> c, Response<GiftSendResponse> r) {
                // A destroyed activity gets no toast or dialog.
                if (activity.isDestroyed()) return;
                if (r.isSuccessful() && r.body() != null) {
                    sent(gift, count, String.join(", ", names));
                    return;
                }
                // These defaults stay when the error body cannot be read or parsed as JSON,
                // because any exception there is swallowed.
                String code = "", message = activity.getString(R.string.something_went_wrong);
                try {
                    JSONObject e = new JSONObject(r.errorBody().string());
                    code = e.optString("code");
                    message = e.optString("message", message);
                } catch (Exception ignored) { }
                // Only the INSUFFICIENT_DIAMONDS code opens the dialog; any other error toasts the
                // message.
                if ("INSUFFICIENT_DIAMONDS".equals(code)) InsufficientDiamondsDialog.show(activity, message);
                else activity.toast(message);
            }
            @Override public void onFailure(Call<GiftSendResponse> c, Throwable t) {
                if (!activity.isDestroyed()) activity.toast(activity.getString(R.string.no_internet));
            }
        });
    }

    private void sent(GiftItem gift, int count, String receivers) {
        activity.toast(activity.getString(R.string.gift_sent));
        // The sender name comes from the cached profile and is null when nothing is cached or it
        // has no profile part.
        ApiModels.MeResponse me = UserRepository.cached();
        // The media type is SVGA for svga gifts, else VIDEO for video ones, else STATIC.
        activity.chat.addGiftMessage(ChatMessage.gift(me != null && me.profile != null ? me.profile.name : null,
                gift.getName(), gift.getAbsoluteThumbnailUrl(), gift.getAbsoluteImageUrl(),
                gift.isSvga() ? "SVGA" : gift.isVideo() ? "VIDEO" : "STATIC", count, receivers));
        // Only SVGA gifts get the full-screen overlay here.
        if (gift.isSvga()) DecorationManager.showFullScreenOverlay(activity, gift.getAbsoluteImageUrl(), 1);
        activity.refreshDetails();
        // Reloads so the panel's balance reflects the diamonds spent.
        loadBalance();
    }

    /** Someone's gift in the room: it plays, and the seats' totals change. */
    void onGiftSeen(ChatMessage gift) {
        // Details refresh for every gift seen; only URLs ending exactly in .svga play the overlay.
        activity.refreshDetails();
        if (gift.giftUrl != null && gift.giftUrl.endsWith(".svga")) {
            DecorationManager.showFullScreenOverlay(activity, gift.giftUrl, 1);
        }
    }

    /** GiftSheet: gifts of the newer catalogue to one seated user. */
    void showSheet(String userId) {
        // The Host exposes room state to GiftSheet; its context type is VOICE, unlike the
        // VOICE_ROOM context that send uses.
        new GiftSheet(activity, new GiftSheet.Host() {
            @Override public String roomId() { return activity.getRoomId(); }
            @Override public String contextType() { return "VOICE"; }
            @Override public String myPublicId() { return activity.myId; }
            @Override public RoomModels.RoomOwner owner() {
                // Built from the owner id; name and avatar stay unset when the owner has no seat.
                RoomModels.RoomOwner o = new RoomModels.RoomOwner();
                o.id = activity.ownerId();
                for (RoomModels.Seat s : activity.seats) {
                    if (s.user != null && s.user.id.equals(o.id)) {
                        o.name = s.user.name;
                        o.avatarUrl = s.user.avatarUrl;
                    }
                }
                return o;
            }
            @Override public List<RoomModels.Seat> seats() { return activity.seats; }
            @Override public void onGiftSent(ChatMessage gift) {
                activity.chat.addGiftMessage(gift);
                activity.refreshDetails();
            }
        }).show(userId);
    }

    // ─── seat emoji ───────────────────────────────────────────────────────────

    void showEmoji() {
        BottomSheetDialog d = activity.tools.sheet(R.layout.bottom_sheet_emoji);
        LinearLayout tabs = d.findViewById(R.id.emojiCategoryTabContainer);
        RecyclerView grid = d.findViewById(R.id.emojiGridRecycler);
        // Four emoji per row.
        grid.setLayoutManager(new GridLayoutManager(activity, 4));
        EmojiGridAdapter adapter = new EmojiGridAdapter(activity);
        // Picking an emoji closes the sheet before showing it on the seat.
        adapter.setOnEmojiClickListener(e -> {
            d.dismiss();
            showOnSeat(e);
        });
        grid.setAdapter(adapter);
        activity.call(activity.api.getEmojiCategories(), r -> {
            for (EmojiCategory c : r.getData()) {
                TextView tab = (TextView) LayoutInflater.from(activity).inflate(R.layout.item_gift_tab, tabs, false);
                tab.setText(c.getName());
                tab.setOnClickListener(v -> {
                    // Marks only the tapped tab selected and loads that category's emoji into the
                    // one shared grid adapter.
                    for (int i = 0; i < tabs.getChildCount(); i++) tabs.getChildAt(i).setSelected(tabs.getChildAt(i) == v);
                    activity.call(activity.api.getEmojis(String.valueOf(c.getId())), e -> adapter.setItems(e.getData()));
                });
                tabs.addView(tab);
            }
            // Clicking the first tab loads an initial category; with no categories the grid stays
            // empty.
            if (tabs.getChildCount() > 0) tabs.getChildAt(0).performClick();
        });
        d.show();
    }

    /** The emoji plays on the own seat here and, through a signal, for everyone else. */
    private void showOnSeat(EmojiItem e) {
        // Only a seated user can show an emoji.
        if (activity.mySeat() == null) {
            activity.toast(activity.getString(R.string.emoji_take_seat));
            return;
        }
        // Falls back to the full image URL when the short one is null; a short URL not starting
        // with http, in any case, gets GIFT_URL prepended.
        String url = e.getImageUrl();
        if (url == null) url = e.getImageUrlFull();
        else if (!url.toLowerCase().startsWith("http")) url = ApiClient.GIFT_URL + url;
        activity.showEmoji(activity.myId, url);
        // The signal payload is the SIG_EMOJI prefix followed directly by the URL.
        activity.chat.sendSignal(Voice_room_Activity.SIG_EMOJI + url, null);
    }
}
