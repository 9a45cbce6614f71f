/*
 * Shows a bottom-sheet dialog where the user picks a gift and one or more receivers, then sends
 * the gift through the gift repository. show() builds the receiver rows from the room owner and
 * the seat holders, binds the views, opens the dialog, and starts loading the catalog and the
 * diamond balance. The adapters read and change shared fields: people, categories, gridGifts,
 * selectedCategory and selectedGift. The dialog field is non-null only while the sheet is open,
 * and every asynchronous callback checks it so late results are dropped. A send checks the gift,
 * the receivers and the balance, posts one request for all receivers, passes a chat message to the
 * host, and closes the sheet.
 */
package com.calbetro.zagolive.room;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.decoration.BadgeView;
import com.calbetro.zagolive.decoration.SvgaLoader;
import com.calbetro.zagolive.network.GiftRepository;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.GiftModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.utils.GiftArt;
import com.calbetro.zagolive.utils.Numbers;
import com.calbetro.zagolive.utils.SvgImage;
import com.calbetro.zagolive.utils.Urls;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAVideoEntity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Send a gift, with the audience pulled out of the room itself:
 *   - the top chip preselects the room owner (or the given id),
 *   - the list also carries the current seat holders, so anyone on a
 *     seat can be a receiver,
 *   - multiple receivers are allowed.
 *
 * <p>One {@code send} call carries all selected receivers; the balance
 * check counts the gift price once per receiver.
 */
public class GiftSheet {

    /** What the sheet needs from the room screen. */
    public interface Host {
        /**
         * Used as the contextId of a send and as the key for the participant and admin lists; a
         * null id skips both list loads.
         */
        String roomId();
        /**
         * Copied unchanged into the request's context field.
         */
        String contextType();
        /** The user's public id. */
        String myPublicId();
        /**
         * May return null; an owner with a non-null id becomes the first receiver row.
         */
        RoomModels.RoomOwner owner();
        /**
         * Iterated directly by buildPeople, so it must return a list; seats without a user or a
         * user id are skipped.
         */
        List<RoomModels.Seat> seats();
        /** A gift went through. */
        void onGiftSent(ChatMessage gift);
    }

    /** One row of the receiver list. The id is what the API needs. */
    private static class Person {
        /**
         * Only ids from the owner, the seats or a participant are stored; ids are compared with
         * equals and sent as receivers.
         */
        final String  id;
        final String  name;
        final String  avatarUrl;
        /**
         * Several rows can be selected at once; send collects every selected row in list order.
         */
        boolean selected;

        Person(String id, String name, String avatarUrl) {
            this.id = id; this.name = name; this.avatarUrl = avatarUrl;
        }
    }

    /**
     * Every send asks for one unit, and this value is also part of the charge calculation.
     */
    private static final int QUANTITY = 1;
    /**
     * Delay between the end of one profile reload and the start of the next, so reloads never
     * overlap.
     */
    private static final long BALANCE_REFRESH_MS = 4000;

    private final Activity activity;
    private final Host host;
    private final GiftRepository gifts;
    private final UserRepository users;
    private final RoomRepository rooms;

    /**
     * Set in show and cleared by the dismiss listener; callbacks use a null value to mean the
     * sheet has closed.
     */
    private BottomSheetDialog dialog;

    // ── state ──
    private final List<Person> people = new ArrayList<>();
    private final List<GiftModels.Category> categories = new ArrayList<>();
    private final List<GiftModels.Gift> gridGifts = new ArrayList<>();
    /**
     * Index into categories; it is kept across catalog reloads and reset to 0 when it falls
     * outside the new list.
     */
    private int selectedCategory = 0;
    /**
     * Null until a grid cell is clicked; it survives category switches because cells compare it by
     * id.
     */
    private GiftModels.Gift selectedGift;

    /**
     * Last known diamond count; send compares the charge with it.
     */
    private long balance;
    /**
     * Blocks repeated taps while a request is in flight; both send callbacks clear it.
     */
    private boolean sending;

    // ── views that outlive the layout passes ──
    private View sendArea;
    private View adminsArea;
    private TextView sendTabText;
    private View sendTabDot;
    private TextView balanceText;
    private TextView sendBtn;
    private TextView adminsEmpty;
    private RecyclerView adminsList;
    private View hostTabDot;
    private TextView hostNameText;
    private CircleImageView chipImg;
    private ShimmerFrameLayout shimmer;
    private View recipientsEmpty;
    private RecipientAdapter recipientAdapter;
    private CategoryAdapter categoryAdapter;
    private GiftAdapter giftAdapter;

    /**
     * Each sheet builds its own repositories from the activity; nothing is loaded until show is
     * called.
     */
    public GiftSheet(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        this.gifts = new GiftRepository(activity);
        this.users = new UserRepository(activity);
        this.rooms = new RoomRepository(activity);
    }

    // ──────────────────────────────────────────────────────────────
    //  show / dismiss
    // ──────────────────────────────────────────────────────────────

    public void show(String preselectId) {
        // Inflated with no parent because the BottomSheetDialog supplies the container later.
        View root = LayoutInflater.from(activity)
                .inflate(R.layout.bottom_sheet_gifts, null);

        // Must run before bind, which reads people to decide the empty hint and to fill the chip.
        buildPeople(preselectId);
        bind(root);

        dialog = new BottomSheetDialog(activity);
        dialog.setContentView(root);
        // Clearing the field here is the signal that stops the balance loop and makes pending
        // callbacks return early.
        dialog.setOnDismissListener(d -> dialog = null);
        dialog.show();

        // The shimmer shows until the catalog arrives.
        loadCatalog();
        // Shows the cached balance at once and starts a refresh loop that runs until the dialog
        // closes.
        loadBalance();
    }

    public void dismiss() {
        // Does nothing if the sheet was never shown or is already closed.
        if (dialog != null) dialog.dismiss();
    }

    // ──────────────────────────────────────────────────────────────
    //  people list — owner + current seat holders, deduped, owner first
    // ──────────────────────────────────────────────────────────────

    private void buildPeople(String preselectId) {
        // Rebuilt on each show from the current room state, so selections from an earlier opening
        // are dropped.
        people.clear();
        // HashSet.add returns false for an id it already holds, so duplicates are removed while
        // order is kept; owner u1 with seats u1, u2, u2 gives rows u1, u2.
        Set<String> seen = new HashSet<>();

        RoomModels.RoomOwner owner = host.owner();
        if (owner != null && owner.id != null) {
            people.add(new Person(owner.id, owner.name, owner.avatarUrl));
            seen.add(owner.id);
        }
        for (RoomModels.Seat s : host.seats()) {
            if (s.user == null || s.user.id == null) continue;
            if (seen.add(s.user.id))
                people.add(new Person(s.user.id, s.user.name, s.user.avatarUrl));
        }

        // The first row whose id matches preselectId is selected; with no match or a null id, the
        // first row (the owner when present) is selected, and an empty list leaves nothing
        // selected.
        boolean found = false;
        if (preselectId != null) {
            for (Person p : people) {
                if (p.id.equals(preselectId)) {
                    p.selected = true;
                    found = true;
                    break;
                }
            }
        }
        if (!found && !people.isEmpty()) people.get(0).selected = true;
    }

    // ──────────────────────────────────────────────────────────────
    //  bind
    // ──────────────────────────────────────────────────────────────

    private void bind(View root) {
        // These lookups are kept in fields because later callbacks and tab switches use them after
        // bind returns.
        sendArea  = root.findViewById(R.id.giftSheetSendAreaId);
        adminsArea = root.findViewById(R.id.giftAdminsAreaId);
        sendTabText = root.findViewById(R.id.giftTabSendTextId);
        sendTabDot = root.findViewById(R.id.giftTabSendDotId);
        balanceText = root.findViewById(R.id.giftBalanceId);
        sendBtn = root.findViewById(R.id.giftSendBtnId);
        adminsEmpty = root.findViewById(R.id.giftAdminsEmptyId);
        adminsList = root.findViewById(R.id.giftAdminsRVId);
        hostTabDot = root.findViewById(R.id.giftTabHostDotId);
        shimmer = root.findViewById(R.id.giftShimmerId);

        // ── recipients strip ──
        recipientsEmpty = root.findViewById(R.id.giftRecipientsEmptyId);
        // The empty hint only shows when there is nobody to pick.
        recipientsEmpty.setVisibility(people.isEmpty() ? View.VISIBLE : View.GONE);

        // Horizontal strip; its adapter reads people directly, so changes there need a notify
        // call.
        RecyclerView recipientsRv = root.findViewById(R.id.giftRecipientsRVId);
        recipientsRv.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        recipientAdapter = new RecipientAdapter();
        recipientsRv.setAdapter(recipientAdapter);

        // ── category row ──
        RecyclerView catsRv = root.findViewById(R.id.giftCategoriesRVId);
        catsRv.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        categoryAdapter = new CategoryAdapter();
        catsRv.setAdapter(categoryAdapter);

        RecyclerView gridRv = root.findViewById(R.id.giftGridRVId);
        // Four gift cells per row.
        gridRv.setLayoutManager(new GridLayoutManager(activity, 4));
        giftAdapter = new GiftAdapter();
        gridRv.setAdapter(giftAdapter);

        // A horizontal swipe on the gift grid moves to the next/previous
        // category tab.
        setupGridGestures(gridRv, catsRv);

        // ── host chip + tabs ──
        chipImg = root.findViewById(R.id.giftHostImgId);
        hostNameText = root.findViewById(R.id.giftHostNameId);
        // Shows the preselected person right away.
        updateChip();

        // Tapping the chip opens the host/participants tab; the send tab label switches back.
        root.findViewById(R.id.giftHostChipId).setOnClickListener(v -> switchTab(true));
        root.findViewById(R.id.giftTabSendId).setOnClickListener(v -> switchTab(false));
        sendBtn.setOnClickListener(v -> send());
    }

    /** Send tab ⇄ host/participants tab. */
    private void switchTab(boolean admins) {
        // The two areas are always shown one at a time.
        sendArea.setVisibility(admins ? View.GONE : View.VISIBLE);
        adminsArea.setVisibility(admins ? View.VISIBLE : View.GONE);

        // Selected tab = brand colour + dot under it,
        // the other one dark + hidden dot.
        int active = ContextCompat.getColor(activity, R.color.colorBrand);
        int idle   = ContextCompat.getColor(activity, R.color.btn_des_color);
        sendTabText.setTextColor(admins ? idle : active);
        sendTabDot.setVisibility(admins ? View.INVISIBLE : View.VISIBLE);

        // Null checks cover a layout without these views; the other tab views are used without
        // checks.
        if (hostNameText != null)
            hostNameText.setTextColor(admins ? active : idle);
        if (hostTabDot != null)
            hostTabDot.setVisibility(admins ? View.VISIBLE : View.INVISIBLE);

        // The participant list is fetched again each time the host tab opens.
        if (admins) loadParticipants();
    }

    // ──────────────────────────────────────────────────────────────
    //  data
    // ──────────────────────────────────────────────────────────────

    private void loadCatalog() {
        // Fills the category row and the grid once the catalog arrives.
        gifts.loadCatalog(new GiftRepository.Result<GiftModels.Catalog>() {
            @Override public void onSuccess(GiftModels.Catalog data) {
                // A closed sheet or a catalog without categories returns before the shimmer is
                // hidden.
                if (dialog == null || data.categories == null) return;
                hideShimmer();
                categories.clear();
                categories.addAll(data.categories);
                // A saved index past the end of the new list would show an empty grid, so it falls
                // back to the first tab.
                if (selectedCategory >= categories.size()) selectedCategory = 0;
                categoryAdapter.notifyDataSetChanged();
                // Fills the grid for the chosen tab and updates the "not found" hint.
                showCategory(selectedCategory);
            }
            // Failures stop the shimmer and show the server message as a toast.
            @Override public void onError(String message) {
                hideShimmer();
                toast(message);
            }
        });
    }

    private void hideShimmer() {
        if (shimmer != null) {
            shimmer.stopShimmer();
            shimmer.setVisibility(View.GONE);
        }
    }

    /**
     * Make the participants list claim drags before the parent
     * scroller can intercept them, so a long list can be scrolled.
     */
    private void letListScroll(RecyclerView list) {
        // Returning false means the listener never consumes events; on each ACTION_DOWN it only
        // tells the parent not to take over the drag.
        list.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Horizontal swipe on the gift grid moves between category tabs.
     * Implemented as a passive {@code OnItemTouchListener} on the grid
     * so it doesn't fight the cells' click handlers:
     *   - ACTION_DOWN arms a gesture and tells the parent not to
     *     intercept;
     *   - a horizontal move of at least 48dp that is not dominated by
     *     vertical drift (1.5× ratio) moves one tab forward or back and
     *     disarms the gesture; a vertical-dominant move just disarms it.
     */
    private void setupGridGestures(RecyclerView grid, RecyclerView cats) {
        // Threshold in pixels; at density 2.0 it is 96 px.
        final float threshold = activity.getResources().getDisplayMetrics().density * 48f;
        grid.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            // These fields live on the listener object, so they carry over between the events of
            // one gesture.
            float downX, downY;
            boolean armed;

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getX(); downY = e.getY(); armed = true;
                        // Don't let the parent steal the rest of this drag.
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        if (!armed) return false;
                        float dx = e.getX() - downX;
                        float dy = e.getY() - downY;
                        // Short moves keep the gesture armed and wait for more distance.
                        if (Math.abs(dx) < threshold) return false;
                        // With dx = -100 and dy = 60, 100 is not below 90, so it counts as a
                        // swipe; with dy = 70, 100 < 105 and the gesture is dropped as vertical.
                        if (Math.abs(dx) < Math.abs(dy) * 1.5f) { // vertical-dominant
                            armed = false;
                            return false;
                        }
                        armed = false; // one fire per gesture
                        // A leftward swipe (negative dx) moves to the next tab, and a rightward
                        // swipe moves to the previous one.
                        int target = selectedCategory + (dx < 0 ? 1 : -1);
                        // At the first or last tab nothing changes, but the gesture is already
                        // disarmed, so it cannot fire later in the same drag.
                        if (target < 0 || target >= categories.size()) return false;
                        showCategory(target);
                        // A full refresh redraws both the old and the new highlighted tab.
                        categoryAdapter.notifyDataSetChanged();
                        cats.smoothScrollToPosition(target);
                        // Always false, so the grid keeps its own scrolling and the cells still
                        // get clicks.
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        armed = false;
                        return false;
                }
                return false;
            }
        });
    }

    /**
     * An index past the end still becomes selectedCategory but shows an empty grid.
     */
    private void showCategory(int i) {
        selectedCategory = i;
        gridGifts.clear();
        if (i < categories.size() && categories.get(i).gifts != null)
            gridGifts.addAll(categories.get(i).gifts);
        giftAdapter.notifyDataSetChanged();
        // "Gifts not found" only shows when the category is empty.
        View empty = dialog != null
                ? dialog.findViewById(R.id.giftGridEmptyId) : null;
        if (empty != null)
            empty.setVisibility(gridGifts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The cached wallet gives an instant number; refreshBalance then replaces it with the server
     * value.
     */
    private void loadBalance() {
        ApiModels.MeResponse cached = UserRepository.cached();
        if (cached != null) setBalance(cached.wallet("DIAMOND"));
        refreshBalance();
    }

    /**
     * Keep the diamond balance fresh while the sheet is open — a
     * top-up can land mid-browse, and the number at the moment of
     * sending is the one that matters.
     */
    private void refreshBalance() {
        // Ends the polling loop once the sheet is closed.
        if (dialog == null) return;
        users.loadMyProfile(false, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse data) {
                if (dialog == null) return;
                setBalance(data.wallet("DIAMOND"));
                // The next reload is scheduled only after this one finishes; the error path also
                // reschedules, so one failure does not stop the loop.
                scheduleBalanceRefresh();
            }
            @Override public void onError(String message) {
                scheduleBalanceRefresh();
            }
        });
    }

    /**
     * The delayed task is posted on the balance view; the runnable checks dialog again because the
     * sheet can close during the four-second wait.
     */
    private void scheduleBalanceRefresh() {
        if (balanceText == null) return;
        balanceText.postDelayed(() -> {
            if (dialog != null) refreshBalance();
        }, BALANCE_REFRESH_MS);
    }

    /**
     * Stores the raw count for the charge check and shows it in compact form.
     */
    private void setBalance(long diamonds) {
        balance = diamonds;
        if (balanceText != null)
            balanceText.setText(Numbers.compact(diamonds));
    }

    /**
     * Shows the first selected row, or the first row if none is selected; with no rows the chip is
     * left as it was.
     */
    private void updateChip() {
        if (hostNameText == null || chipImg == null) return;
        Person p = null;
        for (Person x : people) if (x.selected) { p = x; break; }
        if (p == null && !people.isEmpty()) p = people.get(0);
        if (p == null) return;

        hostNameText.setText(p.name != null ? p.name : "");
        // Clears any earlier Glide request so an old avatar cannot load into the chip over the new
        // one.
        Glide.with(activity).clear(chipImg);
        if (p.avatarUrl != null && !p.avatarUrl.isEmpty())
            Glide.with(activity).load(p.avatarUrl)
                    .placeholder(R.drawable.sample_profile_img).into(chipImg);
        else
            chipImg.setImageResource(R.drawable.sample_profile_img);
    }

    // ──────────────────────────────────────────────────────────────
    //  host tab — full participant list with diamond totals
    // ──────────────────────────────────────────────────────────────

    private void loadParticipants() {
        String roomId = host.roomId();
        if (roomId == null) return;
        rooms.participants(roomId, new RoomRepository.Result<RoomModels.ParticipantsResponse>() {
            @Override public void onSuccess(RoomModels.ParticipantsResponse data) {
                if (dialog == null) return;
                // A missing list is treated as empty so the hint shows.
                List<RoomModels.Participant> list = data.participants != null
                        ? data.participants : new ArrayList<>();
                adminsEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                // A new adapter is built on every successful load with the fetched list.
                adminsList.setLayoutManager(new LinearLayoutManager(activity));
                adminsList.setAdapter(new ParticipantAdapter(list));
                // Lets the participants list take vertical drags from the parent scroller.
                letListScroll(adminsList);
            }
            @Override public void onError(String message) {
                if (dialog != null) adminsEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /** A participant in the host tab was picked → select them. */
    private void pickParticipant(RoomModels.Participant p) {
        // The picked participant becomes the only receiver — the
        // previous selection is dropped.
        for (Person x : people) x.selected = false;
        // A participant who is not the owner and not on a seat is added as a new row, so anyone in
        // the list can receive.
        Person match = null;
        for (Person x : people) if (x.id.equals(p.id)) { match = x; break; }
        if (match == null) {
            match = new Person(p.id, p.name, p.avatarUrl);
            people.add(match);
        }
        match.selected = true;
        // The list now has at least one row, so the "nobody to pick" hint is hidden.
        if (recipientsEmpty != null) recipientsEmpty.setVisibility(View.GONE);
        recipientAdapter.notifyDataSetChanged();
        updateChip();
        // Returning to the send tab shows the grid with the new receiver on the chip.
        switchTab(false); // hop back to the gift grid
    }

    /**
     * Same flow as loadParticipants, but it fills the admins area with a read-only AdminAdapter
     * that has no pick handler.
     */
    private void loadAdmins() {
        String roomId = host.roomId();
        if (roomId == null) return;
        rooms.admins(roomId, new RoomRepository.Result<RoomModels.AdminListResponse>() {
            @Override public void onSuccess(RoomModels.AdminListResponse data) {
                if (dialog == null) return;
                List<RoomModels.RoomMember> admins = data.admins != null
                        ? data.admins : new ArrayList<>();
                adminsEmpty.setVisibility(admins.isEmpty() ? View.VISIBLE : View.GONE);
                adminsList.setLayoutManager(new LinearLayoutManager(activity));
                adminsList.setAdapter(new AdminAdapter(admins));
            }
            @Override public void onError(String message) {
                if (dialog != null) adminsEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    // ──────────────────────────────────────────────────────────────
    //  send
    // ──────────────────────────────────────────────────────────────

    private void send() {
        // A request is already in flight.
        if (sending) return;

        GiftModels.Gift gift = selectedGift;
        if (gift == null) {
            toast(activity.getString(R.string.choose_a_gift));
            return;
        }

        // Receiver ids and display names are built in the same order, so names matches receivers.
        List<String> receivers = new ArrayList<>();
        List<String> names     = new ArrayList<>();
        for (Person p : people) {
            if (!p.selected) continue;
            receivers.add(p.id);
            names.add(p.name);
        }
        if (receivers.isEmpty()) {
            // At least one receiver must be picked.
            toast(activity.getString(R.string.choose_a_receiver));
            return;
        }

        // The gift price counts once per receiver.
        long charge = receivers.size() * (gift.price * QUANTITY);
        // With price 50 and three selected receivers the charge is 150; a balance of 120 refuses
        // the send before any request is made.
        if (charge > balance) {
            toast(activity.getString(R.string.not_enough_diamonds));
            return;
        }

        // Dimming only shows that a send is in progress; the sending flag is what blocks repeat
        // taps.
        sending = true;
        sendBtn.setAlpha(0.5f);

        GiftModels.SendRequest req = new GiftModels.SendRequest();
        req.giftId    = gift.id;
        req.receivers = receivers;
        req.quantity  = QUANTITY;
        req.context   = host.contextType();
        req.contextId = host.roomId();
        // A fresh random reference is made for each send call.
        req.clientRef = UUID.randomUUID().toString();

        gifts.send(req, new GiftRepository.Result<GiftModels.SendResponse>() {
            @Override public void onSuccess(GiftModels.SendResponse data) {
                sending = false;

                // The server's balance is the truth.
                ApiModels.MeResponse me = UserRepository.cached();
                // Writes the server's balance string into the cached wallet map so later cached
                // reads agree with the server.
                if (me != null && me.wallets != null && data.balance != null)
                    me.wallets.put("DIAMOND", data.balance);
                // A null or non-numeric balance throws, and loadBalance then shows the cached
                // value and fetches again.
                try {
                    setBalance(Long.parseLong(data.balance));
                } catch (Exception ignore) {
                    loadBalance();
                }

                // The sender name comes from the cached profile and may be null.
                ApiModels.MeResponse cached = UserRepository.cached();
                String myName = cached != null && cached.profile != null
                        ? cached.profile.name : null;

                // The receiver text uses joinNames, so a send to many people shows two names and a
                // count.
                ChatMessage msg = ChatMessage.gift(
                        myName, gift.name,
                        gift.displayImage(), gift.assetUrl, gift.assetType,
                        QUANTITY, joinNames(names));
                // Host gain echoed by the backend; falls back to the charge.
                msg.giftDiamonds = parseGain(data.hostGain, charge);
                // Unit price of the gift, separate from the host gain set above.
                msg.giftPrice    = gift.price;

                // The host is told first; dismiss then clears dialog, which ends the balance loop
                // and makes late callbacks do nothing.
                host.onGiftSent(msg);
                dismiss();
            }

            // The sheet stays open with the button restored, so the user can try again.
            @Override public void onError(String message) {
                sending = false;
                if (sendBtn != null) sendBtn.setAlpha(1f);
                toast(message);
            }
        });
    }

    /** "A" / "A, B" / "A, B +3". */
    private static String joinNames(List<String> names) {
        // Five names A to E give "A, B +3"; two give "A, B"; one gives just that name.
        if (names.isEmpty())  return "";
        if (names.size() == 1) return names.get(0);
        String two = names.get(0) + ", " + names.get(1);
        return names.size() == 2 ? two : two + " +" + (names.size() - 2);
    }

    /**
     * The value is trimmed before parsing; " 120 " gives 120, while null or "abc" gives the
     * fallback.
     */
    private long parseGain(String gain, long fallback) {
        try {
            return gain != null ? Long.parseLong(gain.trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    // ──────────────────────────────────────────────────────────────
    //  preview
    // ──────────────────────────────────────────────────────────────

    /**
     * Start fetching the gift's asset the moment it's selected, so the
     * bytes are likely cached by the time the gift is sent.
     */
    private void preloadGift(GiftModels.Gift gift) {
        // The asset URL goes through Urls.mine first; no URL means nothing to fetch.
        String url = Urls.mine(gift.assetUrl);
        if (url == null || url.isEmpty()) return;
        // Only SVGA, VIDEO and non-SVG STATIC assets are fetched early; other types are skipped,
        // and the SVGA callbacks ignore the result.
        if ("SVGA".equals(gift.assetType))
            SvgaLoader.get(activity).load(url, new SvgaLoader.Callback() {
                @Override public void onReady(SVGAVideoEntity e) {}
                @Override public void onFailed() {}
            });
        else if ("VIDEO".equals(gift.assetType))
            GiftFileCache.get(activity).prefetch(url);
        else if ("STATIC".equals(gift.assetType) && !SvgImage.isSvg(url))
            Glide.with(activity).load(url).preload();
    }

    /** A gentle pulse on the selected gift cell. */
    private void startPulse(View v) {
        // Scales between 0.92 and 1.06 over 700 ms, reversing forever, until cancelPulse stops it.
        ObjectAnimator a =
                ObjectAnimator.ofPropertyValuesHolder(v,
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 0.92f, 1.06f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.92f, 1.06f));
        a.setDuration(700);
        a.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        a.setRepeatMode(android.animation.ValueAnimator.REVERSE);
        a.start();
        // The animator is kept in a view tag so cancelPulse can find and stop it when the cell is
        // rebound.
        v.setTag(R.id.svgUrlTagId, a);
    }

    /**
     * Resets the scale to 1 even when no animator is stored, so a recycled cell always starts at
     * normal size.
     */
    private void cancelPulse(View v) {
        Object tag = v.getTag(R.id.svgUrlTagId);
        if (tag instanceof ObjectAnimator) {
            ((ObjectAnimator) tag).cancel();
            v.setTag(R.id.svgUrlTagId, null);
        }
        v.setScaleX(1f);
        v.setScaleY(1f);
    }

    /**
     * The cast truncates; at density 2.75, dp(1) gives 2 and dp(2) gives 5.
     */
    private int dp(int v) {
        return (int) (v * activity.getResources().getDisplayMetrics().density);
    }

    // ──────────────────────────────────────────────────────────────
    //  adapters
    // ──────────────────────────────────────────────────────────────

    private class RecipientAdapter extends RecyclerView.Adapter<RecipientAdapter.VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gift_recipient, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            // Rows map one to one onto people, including rows added by pickParticipant.
            Person p = people.get(position);
            h.name.setText(p.name != null ? p.name : "");
            h.idText.setText(p.id);
            // Clearing first stops a recycled row from showing the previous person's avatar.
            Glide.with(h.img).clear(h.img);
            if (p.avatarUrl != null && !p.avatarUrl.isEmpty())
                Glide.with(h.img).load(p.avatarUrl)
                        .placeholder(R.drawable.sample_profile_img).into(h.img);
            else
                h.img.setImageResource(R.drawable.sample_profile_img);

            // Selected gets a brand-coloured 2dp border; an unselected
            // avatar keeps a muted 1dp border.
            if (p.selected) {
                h.img.setBorderColor(ContextCompat.getColor(activity, R.color.colorBrand));
                h.img.setBorderWidth(dp(2));
            } else {
                h.img.setBorderColor(0x33000000); // 20% black
                h.img.setBorderWidth(dp(1));
            }

            // The click toggles the row, so any number of receivers can be chosen, or none; the
            // position is read at click time because rows can move.
            h.itemView.setOnClickListener(v -> {
                p.selected = !p.selected;
                notifyItemChanged(h.getBindingAdapterPosition());
                // The chip follows the first selected row after each toggle.
                updateChip();
            });
        }

        @Override public int getItemCount() { return people.size(); }

        class VH extends RecyclerView.ViewHolder {
            final CircleImageView img;
            final TextView name;
            final TextView idText;
            VH(@NonNull View v) {
                super(v);
                img    = v.findViewById(R.id.recipientImgId);
                name   = v.findViewById(R.id.recipientNameId);
                idText = v.findViewById(R.id.recipientIdTVId);
            }
        }
    }

    private class GiftAdapter extends RecyclerView.Adapter<GiftAdapter.VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gift_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            GiftModels.Gift gift = gridGifts.get(position);
            // Selection is compared by id, so it holds across category switches and catalog
            // reloads that create new gift objects.
            boolean selected = selectedGift != null && selectedGift.id == gift.id;

            h.name.setText(gift.name);
            h.price.setText(Numbers.compact(gift.price));

            // A resource of 0 removes the background from unselected cells.
            h.area.setBackgroundResource(selected ? R.drawable.gift_cell_selected_bg : 0);
            GiftArt.into(h.img, h.svga, gift.displayImage(), R.drawable.gift_placeholder);

            // Stop any previous pulse before deciding — recycled cells
            // would otherwise keep animating after their gift was
            // deselected.
            cancelPulse(h.area);
            // Only the selected cell pulses.
            if (selected) startPulse(h.area);

            // A click makes the gift the selection, starts fetching its asset, and redraws every
            // cell so the previous highlight and pulse are removed.
            h.itemView.setOnClickListener(v -> {
                selectedGift = gift;
                preloadGift(gift);
                notifyDataSetChanged();
            });
        }

        @Override public int getItemCount() { return gridGifts.size(); }

        class VH extends RecyclerView.ViewHolder {
            final View area;
            final ImageView img;
            final SVGAImageView svga;
            final TextView name;
            final TextView price;
            VH(@NonNull View v) {
                super(v);
                area = v.findViewById(R.id.giftCellAreaId);
                img  = v.findViewById(R.id.giftCellImgId);
                svga = v.findViewById(R.id.giftCellSvgaId);
                name = v.findViewById(R.id.giftCellNameId);
                price = v.findViewById(R.id.giftCellPriceId);
            }
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gift_category, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            GiftModels.Category c = categories.get(position);
            // Highlight follows the shared index, which the grid swipe also changes.
            boolean selected = position == selectedCategory;

            h.name.setText(c.name);
            h.name.setTextColor(ContextCompat.getColor(activity,
                    selected ? R.color.colorBrand : R.color.btn_des_color));
            h.dot.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

            // The old index is saved before showCategory changes it, so both the old and the new
            // tab are redrawn.
            h.itemView.setOnClickListener(v -> {
                int previous = selectedCategory;
                showCategory(h.getBindingAdapterPosition());
                notifyItemChanged(previous);
                notifyItemChanged(selectedCategory);
            });
        }

        @Override public int getItemCount() { return categories.size(); }

        class VH extends RecyclerView.ViewHolder {
            final TextView name;
            final View dot;
            VH(@NonNull View v) {
                super(v);
                name = v.findViewById(R.id.categoryNameId);
                dot  = v.findViewById(R.id.categoryDotId);
            }
        }
    }

    /** Full participant list — a click selects the participant as a receiver. */
    private class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.VH> {
        /**
         * The fetched list is kept for the adapter's lifetime; each load creates a new adapter.
         */
        private final List<RoomModels.Participant> list;
        ParticipantAdapter(List<RoomModels.Participant> list) { this.list = list; }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gift_participant, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            RoomModels.Participant r = list.get(position);
            h.name.setText(r.name != null ? r.name : "");
            h.idText.setText(r.shownId());
            // Earnings arrive as a string; null or unparsable values show as 0.
            h.earned.setText(Numbers.compact(parseGain(r.earned, 0)));
            Glide.with(h.avatar).clear(h.avatar);
            if (r.avatarUrl != null && !r.avatarUrl.isEmpty())
                Glide.with(h.avatar).load(r.avatarUrl)
                        .placeholder(R.drawable.sample_profile_img).into(h.avatar);
            else
                h.avatar.setImageResource(R.drawable.sample_profile_img);
            // A row without a badge resets the badge view, so a recycled row does not keep an old
            // badge.
            if (r.badge != null) {
                h.badgeBox.setVisibility(View.VISIBLE);
                h.badge.show(r.badge);
            } else {
                h.badgeBox.setVisibility(View.GONE);
                h.badge.reset();
            }
            // Picking makes this participant the only receiver and returns to the send tab.
            h.itemView.setOnClickListener(v -> pickParticipant(r));
        }

        @Override public int getItemCount() { return list.size(); }

        class VH extends RecyclerView.ViewHolder {
            final CircleImageView avatar;
            final View badgeBox;
            final BadgeView badge;
            final TextView name;
            final TextView idText;
            final TextView earned;
            VH(@NonNull View v) {
                super(v);
                avatar = v.findViewById(R.id.gpAvatarId);
                badgeBox = v.findViewById(R.id.gpBadgeBoxId);
                badge = v.findViewById(R.id.gpBadgeId);
                name = v.findViewById(R.id.gpNameId);
                idText = v.findViewById(R.id.gpIdId);
                earned = v.findViewById(R.id.gpEarnedId);
            }
        }
    }

    /** Read-only list reusing the members row layout. */
    private class AdminAdapter extends RecyclerView.Adapter<AdminAdapter.VH> {
        /**
         * Admins shown for display only; rows have no click handler.
         */
        private final List<RoomModels.RoomMember> admins;
        AdminAdapter(List<RoomModels.RoomMember> admins) { this.admins = admins; }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            // The members row has a call button this list does not
            // need — hide it instead of forking the layout.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_views_member, parent, false);
            // The call button is looked up with a null check because the shared row layout may not
            // have it.
            View callBtn = v.findViewById(R.id.memberCallId);
            if (callBtn != null) callBtn.setVisibility(View.GONE);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            RoomModels.RoomMember a = admins.get(position);
            // The name is set as given, without the empty-string fallback the other adapters use.
            h.name.setText(a.name);
            Glide.with(h.avatar).clear(h.avatar);
            if (a.avatarUrl != null && !a.avatarUrl.isEmpty())
                Glide.with(h.avatar).load(a.avatarUrl)
                        .placeholder(R.drawable.sample_profile_img).into(h.avatar);
            else
                h.avatar.setImageResource(R.drawable.sample_profile_img);
        }

        @Override public int getItemCount() { return admins.size(); }

        class VH extends RecyclerView.ViewHolder {
            final CircleImageView avatar;
            final TextView name;
            VH(@NonNull View v) {
                super(v);
                avatar = v.findViewById(R.id.memberAvatarId);
                name = v.findViewById(R.id.memberNameId);
            }
        }
    }
}
