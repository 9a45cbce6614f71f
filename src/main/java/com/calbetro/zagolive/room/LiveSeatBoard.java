/*
 * Lays out seated room members over live video and keeps each seat cell's video, labels, badges,
 * speaking border and PK result in step with the latest seat lists. Seat lists from submit() or
 * submitPk() and changes from setHost() or setPipMode() run arrange(). When neither PK nor pip is
 * set, arrange() shows the stage (host cell, two side cells, up to three rows of three); otherwise
 * it plans a 2×2 grid of slots, plus an extra row in PK. Every shown seat goes through bind(),
 * which hands the cell's container to VideoBinder and routes taps to OnSeatClick. All views are
 * built once in the constructor; later calls change only visibility, heights, margins and
 * bindings.
 */
package com.calbetro.zagolive.room;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.decoration.BadgeView;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Seat board drawn over the live video: a stage layout for normal rooms, and a 2×2 slot
 * layout for PK and picture-in-picture.
 */
public class LiveSeatBoard extends LinearLayout {

    /**
     * Equals the number of stage cells (three on top plus a 3×3 grid) and caps both arrangeStage
     * and spotsFor, so people past the twelfth get no cell.
     */
    public static final int MAX_PEOPLE = 12;

    /**
     * bind() hands a cell's container to one of these methods, chosen by whether the cell shows
     * the other PK team, the local user (myUid) or a remote user. bindPeerVideo does nothing by
     * default, so peer cells stay blank unless an implementation overrides it.
     */
    public interface VideoBinder {
        void bindLocalVideo(ViewGroup container);
        void bindRemoteVideo(ViewGroup container, int agoraUid, boolean isBigStream);
        default void bindPeerVideo(ViewGroup container, int agoraUid) {
        }
        /**
         * Called instead of a full rebind when a cell keeps the same remote user but switches
         * between whole and small display; true asks for the big stream.
         */
        void setRemoteQuality(int agoraUid, boolean isBigStream);
    }

    /**
     * bind() routes a tap on the cell body to onSeatClick for own-side seats, to onSeatInfoClick
     * for the other PK team and to onPkEmptySeatClick for empty PK seats. The info pill always
     * reports onSeatInfoClick and the kick icon onSeatKick. The defaults do nothing.
     */
    public interface OnSeatClick {
        void onSeatClick(RoomModels.Seat seat);
        default void onSeatInfoClick(RoomModels.Seat seat) {}
        default void onSeatKick(RoomModels.Seat seat) {}
        /** Tap on an empty seat while in PK mode. */
        default void onPkEmptySeatClick(RoomModels.Seat seat, boolean peerSide) {}
    }

    /**
     * Slots 0 and 1 form the top row and slots 2 and 3 the bottom row, since slot s is added to
     * rows[s / 2].
     */
    private static final int SLOTS = 4;
    private static final float PIP_RATIO = 0.8888889f;

    /** Cells inside one slot (2×2). */
    private static final int CELLS_PER_SLOT = 4;
    /**
     * Slot height over half the board width: slotHeight() turns a 1080 px board into 1080 / 2 ×
     * 1.3 = 702 px plus the extra dimension.
     */
    private static final float CELL_RATIO = 1.3f;
    /**
     * Stage top height as a fraction of board width, e.g. 1080 px wide gives 918 px before any
     * maxHeight shrinking.
     */
    private static final float STAGE_TOP_RATIO = 0.85f;
    /**
     * Grid row height relative to one column width, so 1.0 gives square cells: 1080 / 3 = 360 px
     * per row.
     */
    private static final float STAGE_CELL_RATIO = 1.0f;
    private static final int STAGE_COLS = 3;
    private static final int STAGE_ROWS = 3;
    /**
     * A dimension resource id, not pixels; slotHeight() resolves it before adding it.
     */
    private static final int EXTRA_SLOT_HEIGHT = R.dimen._35sdp;

    /** Scale of the PK result image once it has moved to the cell corner. */
    private static final float PK_RESULT_CORNER_SCALE = 0.55f;

    /** How long the PK result stays centered before moving to the corner. */
    private static final long PK_RESULT_HOLD_MS = 7000L;

    /** Name length limits, in code points. */
    private static final int NAME_CHARS_WHOLE = 12;
    private static final int NAME_CHARS_SMALL = 8;

    /** Fill order of the bottom slots' cells once more than five people are seated. */
    private static final int[][] BOTTOM_ORDER = {
            {2, 0}, {2, 1}, {3, 0}, {3, 1}, {2, 2}, {2, 3}, {3, 2}, {3, 3}
    };

    /**
     * Last result drawables given to showPkResult, kept so bind() can re-apply them to the host
     * cells after a rearrange; 0 means no image.
     */
    private int pkResultLeft;
    private int pkResultRight;
    /**
     * Read by bind() for the kick icon; setHost() rearranges when it changes.
     */
    private boolean amHost;
    /**
     * Pixel limit for the stage layout only; 0 means no limit because arrangeStage shrinks only
     * when it is positive.
     */
    private int maxHeight;
    /**
     * Row under the slot grid with four small cells, two per PK side; gone outside PK.
     */
    private LinearLayout pkExtraRow;
    /**
     * Holds the stage layout; visible only while neither PK nor pip is set.
     */
    private LinearLayout stageBoard;
    /**
     * Row holding the host cell and the column of cells 1 and 2; its height is set on each stage
     * arrange.
     */
    private LinearLayout stageTop;

    /**
     * Holds the views of one inflated seat item plus the binding state that lets bind() skip
     * repeated work: the rendered uid and stream size, the last speaking state, the applied PK
     * result and the flags needed to rebind the cell later.
     */
    private static final class Cell {
        final View root;
        final FrameLayout video;
        final ImageView empty;
        final ImageView muted;
        final TextView number;
        /**
         * Null means unknown, which forces the next bindSpeaking() to redraw even if the state
         * matches.
         */
        Boolean speakingOn;
        /**
         * Uid whose renderer sits in the container; -1 (View.NO_ID) while nothing is bound.
         */
        int boundUid = View.NO_ID;
        /**
         * Whether the bound remote stream was requested as the big stream.
         */
        boolean boundBig;
        final TextView name;
        final View speaking;
        final ImageView kick;

        /** Face shown while the seat's camera is off. */
        final View audioBox;
        final TextView audioName;
        final CircleImageView avatar;
        final View audioRankBox;
        final BadgeView audioRankBadge;
        final ImageView pkResult;
        final View infoPill;
        final CircleImageView infoAvatar;
        final View rankBox;
        final BadgeView rankBadge;
        final TextView diamonds;
        final View badge;

        /**
         * Drawable id shown by pkResult, 0 when hidden; applyPkResult compares against it to skip
         * repeats and to drop delayed steps that belong to an older result.
         */
        int appliedPkResult;
        /**
         * Position number turned into the badge text by seatLabel().
         */
        int label;
        /**
         * True while the cell shows the other PK team, which changes both the video binder method
         * and the click target.
         */
        boolean peer;
        /**
         * Running scale pulse of the result image, or null; stopPkPulse() cancels it.
         */
        ObjectAnimator pkPulse;
        /**
         * Stored with small and peer so refreshUid() can rebind with the same arguments.
         */
        boolean rightColumn;
        RoomModels.Seat seat;
        /**
         * True for quarter cells and stage grid cells: smaller text, no info avatar or rank badge,
         * and the small stream.
         */
        boolean small;

        Cell(View root) {
            this.root = root;
            this.video = root.findViewById(R.id.liveSeatVideoId);
            this.empty = root.findViewById(R.id.liveSeatEmptyId);
            this.muted = root.findViewById(R.id.liveSeatMutedId);
            this.number = root.findViewById(R.id.liveSeatNumberId);
            this.name = root.findViewById(R.id.liveSeatNameId);
            this.speaking = root.findViewById(R.id.liveSeatSpeakingId);
            this.kick = root.findViewById(R.id.liveSeatKickId);
            this.audioBox = root.findViewById(R.id.liveSeatAudioId);
            this.audioName = root.findViewById(R.id.liveSeatAudioNameId);
            this.avatar = root.findViewById(R.id.liveSeatAvatarId);
            this.audioRankBox = root.findViewById(R.id.liveSeatAudioRankBoxId);
            this.audioRankBadge = root.findViewById(R.id.liveSeatAudioRankBadgeId);
            this.pkResult = root.findViewById(R.id.liveSeatPkResultId);
            this.infoPill = root.findViewById(R.id.liveSeatInfoId);
            this.infoAvatar = root.findViewById(R.id.liveSeatInfoAvatarId);
            this.rankBox = root.findViewById(R.id.liveSeatRankBoxId);
            this.rankBadge = root.findViewById(R.id.liveSeatRankBadgeId);
            this.diamonds = root.findViewById(R.id.liveSeatDiamondsId);
            this.badge = root.findViewById(R.id.liveSeatBadgeId);
        }

        /**
         * Without cancelling, the infinite pulse would keep running on a released or rebound cell.
         */
        void stopPkPulse() {
            if (pkPulse != null) {
                pkPulse.cancel();
                pkPulse = null;
            }
        }

        /** Lets the next bindSpeaking() apply its state even if it did not change. */
        void forgetSpeaking() {
            speakingOn = null;
        }

        /**
         * Resetting boundUid makes the next bind() attach a fresh renderer instead of assuming one
         * is still present.
         */
        void clearVideo() {
            if (video.getChildCount() > 0) video.removeAllViews();
            boundUid = -1;
            boundBig = false;
        }

        /**
         * Returns the cell to an unbound state; seat becomes null so uid searches skip it. Root
         * visibility is left to the caller.
         */
        void release() {
            forgetSpeaking();
            clearVideo();
            peer = false;
            appliedPkResult = 0;
            stopPkPulse();
            if (pkResult != null) {
                pkResult.animate().cancel();
                pkResult.setVisibility(View.GONE);
            }
            rankBadge.reset();
            rankBox.setVisibility(View.GONE);
            audioRankBadge.reset();
            audioRankBox.setVisibility(View.GONE);
            seat = null;
        }

        /** Only touches the border when the speaking state changes. */
        void bindSpeaking(RoomModels.Seat seat, Set<Integer> speakingUids,
                          boolean noClip) {
            // A seat that cannot be heard never lights up even when its uid is in the speaking
            // set.
            boolean on = seat.canBeHeard() && speakingUids.contains(seat.user.agoraUid);
            // Returning on an unchanged state keeps a running pulse from restarting on every
            // setSpeaking() call.
            if (speakingOn != null && speakingOn == on) return;
            speakingOn = on;
            speaking.setVisibility(View.VISIBLE);
            if (on) {
                speaking.setBackgroundResource(noClip ? R.drawable.seat_border_speaking_pip
                        : R.drawable.seat_border_speaking);
                // Starting only when no animation runs keeps an ongoing pulse from jumping back to
                // full alpha.
                if (speaking.getAnimation() == null) {
                    // Fades the border between full and 35% alpha over 550 ms, reversing without
                    // end until cleared.
                    AlphaAnimation pulse = new AlphaAnimation(1f, 0.35f);
                    pulse.setDuration(550);
                    pulse.setRepeatMode(Animation.REVERSE);
                    pulse.setRepeatCount(Animation.INFINITE);
                    speaking.startAnimation(pulse);
                }
            } else {
                // Stops the pulse and restores full alpha before switching to the idle border.
                speaking.clearAnimation();
                speaking.setAlpha(1f);
                speaking.setBackgroundResource(noClip ? R.drawable.seat_border_idle_pip
                        : R.drawable.seat_border_idle);
            }
        }
    }

    /**
     * Non-empty seats from submit(), or my team with empty seats kept from submitPk(); the first
     * entry always takes the host position.
     */
    private final List<RoomModels.Seat> people = new ArrayList<>();
    /**
     * Copied in setSpeaking() and read by every bindSpeaking() call.
     */
    private final Set<Integer> speakingUids = new HashSet<>();
    /**
     * The other team's seats in PK; emptied by clearPk().
     */
    private final List<RoomModels.Seat> pkTheirs = new ArrayList<>();
    private boolean pkMode;
    /**
     * With true, my team fills the left column (slots 0 and 2, extra cells 0 and 1).
     */
    private boolean pkMineLeft = true;
    private boolean pipMode;
    private VideoBinder videoBinder;
    private OnSeatClick clickListener;
    /**
     * The two horizontal rows of the slot grid, each holding two slots.
     */
    private final LinearLayout[] rows = new LinearLayout[2];
    private final LinearLayout[] slots = new LinearLayout[SLOTS];
    private final LinearLayout[][] slotRows = new LinearLayout[SLOTS][2];
    /**
     * cells[s][r * 2 + c]: indexes 0 and 1 are the top row of slot s, 2 and 3 its bottom row.
     */
    private final Cell[][] cells = new Cell[SLOTS][CELLS_PER_SLOT];
    /**
     * Cells 0 and 1 belong to the left side, 2 and 3 to the right.
     */
    private final Cell[] pkExtraCells = new Cell[CELLS_PER_SLOT];
    private final LinearLayout[] stageGridRows = new LinearLayout[STAGE_ROWS];
    /**
     * Cell 0 is the host, 1 and 2 are stacked to its right, 3 to 11 fill the grid rows left to
     * right.
     */
    private final Cell[] stageCells = new Cell[MAX_PEOPLE];
    /**
     * bind() uses bindLocalVideo for this uid and never switches its stream quality.
     */
    private int myUid = -1;

    public LiveSeatBoard(Context context) {
        super(context);
        build();
    }

    public LiveSeatBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    /**
     * Builds every cell once, before any setter can run; arrange() then only toggles visibility,
     * heights, margins and bindings.
     */
    private void build() {
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int r = 0; r < rows.length; r++) {
            rows[r] = new LinearLayout(getContext());
            rows[r].setOrientation(HORIZONTAL);
            addView(rows[r], new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        for (int s = 0; s < SLOTS; s++) {
            slots[s] = new LinearLayout(getContext());
            slots[s].setOrientation(VERTICAL);
            // Zero height with weight 1 shares the row width equally; arrange() sets the real
            // height through applyHeight().
            rows[s / 2].addView(slots[s],
                    new LinearLayout.LayoutParams(0, 0, 1f)); // height set per arrange

            for (int r = 0; r < 2; r++) {
                slotRows[s][r] = new LinearLayout(getContext());
                slotRows[s][r].setOrientation(HORIZONTAL);
                // Weight 1 at zero height gives each of the two slot rows half the slot height.
                slots[s].addView(slotRows[s][r],
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

                for (int c = 0; c < 2; c++) {
                    View cell = inflater.inflate(
                            R.layout.item_live_seat, slotRows[s][r], false);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            0, LayoutParams.MATCH_PARENT, 1f);
                    int gap = getResources().getDimensionPixelSize(R.dimen._2sdp);
                    lp.setMargins(gap, gap, gap, gap);
                    slotRows[s][r].addView(cell, lp);
                    // The r * 2 + c index matches the cell positions that distribute() and
                    // BOTTOM_ORDER use.
                    cells[s][r * 2 + c] = new Cell(cell);
                }
            }
        }
        // Extra PK row for each side's 5th and 6th guests.
        pkExtraRow = new LinearLayout(getContext());
        pkExtraRow.setOrientation(HORIZONTAL);
        pkExtraRow.setVisibility(GONE);
        addView(pkExtraRow, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int c = 0; c < pkExtraCells.length; c++) {
            View cell = inflater.inflate(R.layout.item_live_seat, pkExtraRow, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LayoutParams.MATCH_PARENT, 1f);
            int gap = getResources().getDimensionPixelSize(R.dimen._2sdp);
            lp.setMargins(gap, gap, gap, gap);
            pkExtraRow.addView(cell, lp);
            pkExtraCells[c] = new Cell(cell);
        }
        // Arranging at once means the first layout already shows the empty stage.
        buildStage(inflater);
        arrange();
    }

    /**
     * The host cell takes half the top row's width; the other half is a column where cells 1 and 2
     * split the height. All parts start hidden or at zero height until arrangeStage sizes them.
     */
    private void buildStage(LayoutInflater inflater) {
        stageBoard = new LinearLayout(getContext());
        stageBoard.setOrientation(VERTICAL);
        stageBoard.setVisibility(GONE);
        addView(stageBoard, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        stageTop = new LinearLayout(getContext());
        stageTop.setOrientation(HORIZONTAL);
        stageBoard.addView(stageTop,
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        stageCells[0] = addStageCell(inflater, stageTop, true);

        LinearLayout guestSeats = new LinearLayout(getContext());
        guestSeats.setOrientation(VERTICAL);
        stageTop.addView(guestSeats,
                new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        stageCells[1] = addStageCell(inflater, guestSeats, false);
        stageCells[2] = addStageCell(inflater, guestSeats, false);

        for (int r = 0; r < STAGE_ROWS; r++) {
            stageGridRows[r] = new LinearLayout(getContext());
            stageGridRows[r].setOrientation(HORIZONTAL);
            stageGridRows[r].setVisibility(GONE);
            stageBoard.addView(stageGridRows[r],
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
            for (int c = 0; c < STAGE_COLS; c++)
                stageCells[3 + r * STAGE_COLS + c] = addStageCell(inflater, stageGridRows[r], true);
        }
    }

    /**
     * weighted shares the width of a horizontal parent; otherwise the cell shares the height of
     * the vertical guest column.
     */
    private Cell addStageCell(LayoutInflater inflater, LinearLayout parent,
                              boolean weighted) {
        View v = inflater.inflate(R.layout.item_live_seat, parent, false);
        LinearLayout.LayoutParams lp = weighted
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        int gap = getResources().getDimensionPixelSize(R.dimen._2sdp);
        lp.setMargins(gap, gap, gap, gap);
        parent.addView(v, lp);
        return new Cell(v);
    }

    /**
     * Both are read at bind time; while videoBinder is null the container stays empty, so a later
     * bind still attaches video.
     */
    public void setBinders(VideoBinder videoBinder, OnSeatClick clickListener) {
        this.videoBinder = videoBinder;
        this.clickListener = clickListener;
    }

    /**
     * Only the stage layout reads maxHeight, so PK and pip skip the rearrange; posting defers it
     * to a later turn of the message loop.
     */
    public void setMaxHeight(int px) {
        if (px == maxHeight || px < 0) return;
        maxHeight = px;
        if (!pkMode && !pipMode) post(this::arrange);
    }

    /**
     * Skips rearranging once the hosting activity is finishing, so no video binding or image
     * loading starts for it.
     */
    public void refresh() {
        if (isDead()) return;
        arrange();
    }

    /** True when the hosting activity is finishing or destroyed. */
    private boolean isDead() {
        // Walks the ContextWrapper chain to the first Activity; returns false when there is none.
        for (Context c = getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
            if (c instanceof Activity) {
                Activity a = (Activity) c;
                return a.isFinishing() || a.isDestroyed();
            }
        }
        return false;
    }

    /**
     * Seats stay bound, but every container and bound uid is cleared, so each cell's next bind
     * attaches a new renderer.
     */
    public void releaseVideos() {
        for (Cell[] slot : cells)
            for (Cell cell : slot) cell.clearVideo();
        for (Cell cell : pkExtraCells)
            if (cell != null) cell.clearVideo();
        for (Cell cell : stageCells)
            if (cell != null) cell.clearVideo();
    }

    /** Rebinds the video of the first cell showing the given uid. */
    public void refreshUid(int uid) {
        // Searches slot cells, then extra PK cells, then visible stage cells; clearing first makes
        // bind() take the attach path with the stored size, side and column flags.
        for (Cell[] slot : cells) {
            for (Cell cell : slot) {
                if (cell.seat != null && cell.seat.user != null && cell.seat.user.agoraUid == uid) {
                    cell.clearVideo();
                    bind(cell, cell.seat, cell.small, cell.peer, cell.rightColumn);
                    return;
                }
            }
        }
        for (Cell cell : pkExtraCells) {
            if (cell != null && cell.seat != null && cell.seat.user != null
                    && cell.seat.user.agoraUid == uid) {
                cell.clearVideo();
                bind(cell, cell.seat, cell.small, cell.peer, cell.rightColumn);
                return;
            }
        }
        for (Cell cell : stageCells) {
            if (cell != null && cell.seat != null && cell.seat.user != null
                    && cell.root.getVisibility() == VISIBLE && cell.seat.user.agoraUid == uid) {
                cell.clearVideo();
                bind(cell, cell.seat, cell.small, cell.peer, cell.rightColumn);
                return;
            }
        }
    }

    /**
     * Read only when video is attached; a cell already rendering a uid keeps that renderer until
     * its container is cleared.
     */
    public void setMyUid(int uid) {
        this.myUid = uid;
    }

    /**
     * kick icon visibility depends on amHost, so a change needs a full rearrange.
     */
    public void setHost(boolean host) {
        if (this.amHost == host) return;
        this.amHost = host;
        arrange();
    }

    /**
     * Switching pip moves the board between the stage and the slot grid and changes margins,
     * backgrounds and border drawables.
     */
    public void setPipMode(boolean pip) {
        if (this.pipMode == pip) return;
        this.pipMode = pip;
        arrange();
    }

    /**
     * Empty seats are dropped and a null list clears the board; list order decides placement, with
     * the first entry taking the host position.
     */
    public void submit(List<RoomModels.Seat> updated) {
        people.clear();
        if (updated != null) for (RoomModels.Seat s : updated) {
            if (!s.isEmpty()) people.add(s);
        }
        arrange();
    }

    /**
     * In PK this counts my team's entries, empty seats included, since submitPk() keeps them.
     */
    public int occupiedCount() {
        return people.size();
    }

    /**
     * PK stays on until clearPk(); empty seats are kept so they render as tappable empty cells,
     * and each list's first entry takes that side's host cell.
     */
    public void submitPk(List<RoomModels.Seat> myTeam, List<RoomModels.Seat> theirTeam,
                         boolean myTeamIsLeft) {
        pkMode = true;
        pkMineLeft = myTeamIsLeft;
        people.clear();
        if (myTeam != null) people.addAll(myTeam);
        pkTheirs.clear();
        if (theirTeam != null) pkTheirs.addAll(theirTeam);
        arrange();
    }

    private List<RoomModels.Seat> pkLeftList() {
        return pkMineLeft ? people : pkTheirs;
    }

    private List<RoomModels.Seat> pkRightList() {
        return pkMineLeft ? pkTheirs : people;
    }

    /** True when the given column shows the other team. */
    private boolean pkPeerColumn(boolean rightColumn) {
        // With my team on the left, the right column (true) is the peer; with my team on the
        // right, the left column (false == false) is.
        return rightColumn == pkMineLeft;
    }

    /**
     * Only the two host cells, cells[0][0] and cells[1][0], get the image; 0 hides it. Stored
     * values let later binds of those cells re-apply them.
     */
    public void showPkResult(int leftResId, int rightResId) {
        pkResultLeft = leftResId;
        pkResultRight = rightResId;
        applyPkResult(cells[0][0], leftResId);
        applyPkResult(cells[1][0], rightResId);
    }

    /**
     * Shows the result image centered, then after a hold moves it to the corner,
     * shrinks it and keeps it pulsing.
     */
    private void applyPkResult(Cell cell, int resId) {
        final ImageView crown = cell.pkResult;
        if (crown == null) return;
        // The same id does not restart, so repeated binds leave a running move or pulse alone.
        if (cell.appliedPkResult == resId) return;
        cell.appliedPkResult = resId;
        // Clears any earlier move and pulse so a new result starts centered at full size.
        cell.stopPkPulse();
        crown.animate().cancel();
        crown.setTranslationX(0f);
        crown.setTranslationY(0f);
        crown.setScaleX(1f);
        crown.setScaleY(1f);
        crown.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
        if (resId == 0) return;
        crown.setImageResource(resId);
        // The posted step is never cancelled, so it checks when it runs that this result is still
        // applied and visible.
        crown.postDelayed(() -> {
            if (cell.appliedPkResult != resId || crown.getVisibility() != View.VISIBLE) return;
            float m = getResources().getDisplayMetrics().density * 6;
            // Translation from the centered position that puts the shrunk image 6 dp inside the
            // bottom-right corner: a 540 px cell, 200 px image and density 3 give dx = 270 − 55 −
            // 18 = 197 px.
            float dx = cell.root.getWidth() / 2f - crown.getWidth() * PK_RESULT_CORNER_SCALE / 2f - m;
            float dy = cell.root.getHeight() / 2f - crown.getHeight() * PK_RESULT_CORNER_SCALE / 2f - m;
            crown.animate()
                    .translationX(dx).translationY(dy)
                    .scaleX(PK_RESULT_CORNER_SCALE)
                    .scaleY(PK_RESULT_CORNER_SCALE)
                    .setDuration(650)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(() -> {
                        // Guards against a result change during the 650 ms move.
                        if (cell.appliedPkResult != resId) return;
                        // Scale then pulses between 0.55 and 0.66 every 550 ms, back and forth
                        // until stopPkPulse().
                        final PropertyValuesHolder sx = PropertyValuesHolder.ofFloat(
                                View.SCALE_X, PK_RESULT_CORNER_SCALE, 0.66f);
                        final PropertyValuesHolder sy = PropertyValuesHolder.ofFloat(
                                View.SCALE_Y, PK_RESULT_CORNER_SCALE, 0.66f);
                        cell.pkPulse = ObjectAnimator.ofPropertyValuesHolder(crown, sx, sy);
                        cell.pkPulse.setDuration(550);
                        cell.pkPulse.setRepeatMode(ValueAnimator.REVERSE);
                        cell.pkPulse.setRepeatCount(ValueAnimator.INFINITE);
                        cell.pkPulse.start();
                    })
                    .start();
        }, PK_RESULT_HOLD_MS);
    }

    /**
     * Clears all video containers, hides the host result images and releases the extra row, but
     * does not rearrange; the slot cells keep their seats until the next submit, refresh or other
     * arrange trigger shows the stage.
     */
    public void clearPk() {
        if (!pkMode) return;
        pkMode = false;
        pkTheirs.clear();
        releaseVideos();
        showPkResult(0, 0);
        if (pkExtraRow != null) pkExtraRow.setVisibility(GONE);
        for (Cell cell : pkExtraCells)
            if (cell != null) cell.release();
    }

    public boolean isPkMode() {
        return pkMode;
    }

    /**
     * Redraws borders only for cells holding a seat; bindSpeaking() then skips those whose state
     * did not change. pipMode picks the border drawables.
     */
    public void setSpeaking(Set<Integer> uids) {
        speakingUids.clear();
        speakingUids.addAll(uids);
        for (Cell[] slot : cells)
            for (Cell cell : slot) {
                if (cell.seat != null) cell.bindSpeaking(cell.seat, speakingUids, pipMode);
            }
        for (Cell cell : pkExtraCells) {
            if (cell != null && cell.seat != null)
                cell.bindSpeaking(cell.seat, speakingUids, pipMode);
        }
        for (Cell cell : stageCells) {
            if (cell != null && cell.seat != null)
                cell.bindSpeaking(cell.seat, speakingUids, pipMode);
        }
    }

    /** Plans which seat goes into which [slot][cell] for the PK and pip layouts. */
    private RoomModels.Seat[][] distribute() {
        // Returns plan[slot][cell] with null for unused cells; arrange() binds each non-null entry
        // and hides the rest.
        RoomModels.Seat[][] plan = new RoomModels.Seat[SLOTS][CELLS_PER_SLOT];

        // Each side's first seat takes its top host slot and seats 1 to 4 fill its bottom slot;
        // later seats are left to arrangePkExtra. A left list of 6 fills plan[0][0] and
        // plan[2][0..3], and index 5 goes to the extra row.
        if (pkMode) {
            List<RoomModels.Seat> left = pkLeftList();
            List<RoomModels.Seat> right = pkRightList();
            if (!left.isEmpty()) plan[0][0] = left.get(0);
            if (!right.isEmpty()) plan[1][0] = right.get(0);
            for (int i = 1; i < left.size() && i <= CELLS_PER_SLOT; i++)
                plan[2][i - 1] = left.get(i);
            for (int i = 1; i < right.size() && i <= CELLS_PER_SLOT; i++)
                plan[3][i - 1] = right.get(i);
            return plan;
        }

        int total = people.size();
        if (total == 0) return plan;

        // With one or two people they stack in slots 0 and 2, and arrange() removes slots 1 and 3
        // so each fills its row's width.
        if (pipMode) {
            if (total <= 2) {
                plan[0][0] = people.get(0);
                if (total > 1) plan[2][0] = people.get(1);
            } else {
                // More than four people: only the first four get a slot.
                for (int i = 0; i < total && i < SLOTS; i++) plan[i][0] = people.get(i);
            }
            return plan;
        }

        // Keeps people in place between arranges: the first person is fixed to spot 0, others keep
        // their current cell if it is still a spot, and the rest fill free spots.
        int[][] spots = spotsFor(total);
        RoomModels.Seat[] sitting = new RoomModels.Seat[spots.length];
        boolean[] taken = new boolean[spots.length];

        // The first person always takes the first spot.
        sitting[0] = people.get(0);
        taken[0] = true;

        boolean[] placed = new boolean[total];
        placed[0] = true;

        // Keep everyone else in the cell they already occupy when that spot still exists.
        for (int i = 1; i < total; i++) {
            // Spot 0 is excluded by the check below because it belongs to the first person.
            int spot = spotIndexOf(spots, cellHolding(people.get(i)));
            if (spot > 0 && !taken[spot]) {
                sitting[spot] = people.get(i);
                taken[spot] = true;
                placed[i] = true;
            }
        }

        // Remaining people fill the free spots in order.
        int next = 0;
        // Free spots are filled in order; people left over when spots run out get no cell.
        for (int i = 1; i < total; i++) {
            if (placed[i]) continue;
            while (next < taken.length && taken[next]) next++;
            if (next >= taken.length) break;
            sitting[next] = people.get(i);
            taken[next] = true;
        }

        // Turns spot order into plan[slot][cell].
        for (int s = 0; s < spots.length; s++) {
            if (sitting[s] == null) continue;
            plan[spots[s][0]][spots[s][1]] = sitting[s];
        }
        return plan;
    }

    /** Ordered {slot, cell} positions for the given number of people. */
    private static int[][] spotsFor(int total) {
        // Up to four people get one slot each. Beyond that, the first person gets slot 0, the next
        // four fill slot 1's cells, and the rest follow BOTTOM_ORDER; for 7:
        // {0,0},{1,0},{1,1},{1,2},{1,3},{2,0},{2,1}. With 12, seven bottom entries are used and
        // {3,3} is never reached.
        if (total <= CELLS_PER_SLOT) {
            int[][] s = new int[total][];
            for (int i = 0; i < total; i++) s[i] = new int[]{i, 0};
            return s;
        }
        int[][] s = new int[Math.min(total, MAX_PEOPLE)][];
        s[0] = new int[]{0, 0};
        for (int i = 1; i < s.length && i <= CELLS_PER_SLOT; i++) s[i] = new int[]{1, i - 1};
        for (int i = CELLS_PER_SLOT + 1, k = 0; k < BOTTOM_ORDER.length && i + k < s.length; k++) {
            s[i + k] = BOTTOM_ORDER[k];
        }
        return s;
    }

    /** The {slot, cell} currently showing this seat's user, or null. */
    private int[] cellHolding(RoomModels.Seat seat) {
        // A seat without a user cannot be matched to a cell.
        if (seat.user == null) return null;
        int uid = seat.user.agoraUid;
        for (int s = 0; s < SLOTS; s++)
            for (int c = 0; c < CELLS_PER_SLOT; c++)
                if (cells[s][c].seat != null && cells[s][c].seat.user != null
                        && cells[s][c].seat.user.agoraUid == uid) return new int[]{s, c};
        return null;
    }

    /**
     * -1 when the cell is null or not among the spots.
     */
    private static int spotIndexOf(int[][] spots, int[] cell) {
        if (cell == null) return -1;
        for (int i = 0; i < spots.length; i++)
            if (spots[i] != null && spots[i][0] == cell[0] && spots[i][1] == cell[1]) return i;
        return -1;
    }

    /** True when the slot shows one seat across its whole area. */
    private boolean isWholeSlot(int slot) {
        // PK: host slots are whole, guest slots split 2×2; pip: every slot whole; otherwise all
        // slots are whole up to four people, and beyond that only slot 0.
        if (pkMode) return slot <= 1;
        if (pipMode) return true;
        return people.size() <= CELLS_PER_SLOT || slot == 0;
    }

    /**
     * Labels are assigned before binding because bind() reads them through seatLabel().
     */
    private void arrange() {
        if (!pkMode && !pipMode) {
            // Released slot cells drop their seats, so refreshUid() and cellHolding() cannot match
            // a cell the stage is not showing.
            for (LinearLayout row : rows) row.setVisibility(GONE);
            if (pkExtraRow != null) pkExtraRow.setVisibility(GONE);
            for (Cell[] slot : cells) {
                for (Cell cell : slot) cell.release();
            }
            arrangeStage();
            return;
        }
        // Hides and releases the stage only when it was showing, so repeated arranges skip the
        // loop.
        if (stageBoard != null && stageBoard.getVisibility() != GONE) {
            stageBoard.setVisibility(GONE);
            for (Cell cell : stageCells) cell.release();
        }

        RoomModels.Seat[][] plan = distribute();
        assignLabels();
        int slotHeight = slotHeight();
        // Pip cells sit edge to edge; other layouts keep a 2sdp gap.
        int margin = pipMode ? 0 : getResources().getDimensionPixelSize(R.dimen._2sdp);

        for (Cell[] slot : cells) {
            for (Cell cell : slot) {
                ViewGroup.MarginLayoutParams mm =
                        (ViewGroup.MarginLayoutParams) cell.root.getLayoutParams();
                // All four margins are always set together, so comparing the left one is enough.
                if (mm != null && mm.leftMargin != margin) {
                    mm.setMargins(margin, margin, margin, margin);
                    cell.root.setLayoutParams(mm);
                }
            }
        }

        for (int s = 0; s < SLOTS; s++) {
            RoomModels.Seat[] mine = plan[s];
            // PK guest slots hold two guest lines: a 1080 px board gives 2 × 297 = 594 px.
            applyHeight(slots[s], pkMode
                    ? (s <= 1 ? pkHostHeight() : pkGuestLineHeight() * 2) : slotHeight);

            if (isEmptySlot(mine)) {
                // Pip with two or fewer people removes the empty slot so the other fills its row;
                // otherwise INVISIBLE keeps the grid's shape.
                slots[s].setVisibility(pipMode && people.size() <= 2 ? View.GONE : View.INVISIBLE);
                for (Cell cell : cells[s]) cell.release();
                continue;
            }
            slots[s].setVisibility(View.VISIBLE);

            boolean wholeSlot = isWholeSlot(s);
            // In a whole slot the second row is gone, so the first row fills the slot height.
            slotRows[s][1].setVisibility(wholeSlot ? View.GONE : View.VISIBLE);

            for (int c = 0; c < CELLS_PER_SLOT; c++) {
                Cell cell = cells[s][c];
                if (mine[c] == null) {
                    // A whole slot removes empty cells so cell 0 spans the row; a 2×2 slot keeps
                    // them invisible so the quarters stay put.
                    if (wholeSlot) {
                        cell.root.setVisibility(GONE);
                        cell.release();
                    } else {
                        cell.root.setVisibility(INVISIBLE);
                        cell.release();
                    }
                    continue;
                }
                cell.root.setVisibility(View.VISIBLE);
                // Slots 1 and 3 form the right column, which picks the PK badge color, result
                // image and peer status.
                boolean rightColumn = s == 1 || s == 3;
                bind(cell, mine[c],
                        !wholeSlot,
                        pkMode && pkPeerColumn(rightColumn),
                        pkMode && rightColumn);
            }
        }

        // A row collapses when both of its slots are empty.
        for (int r = 0; r < rows.length; r++) {
            boolean any = !isEmptySlot(plan[r * 2]) || !isEmptySlot(plan[r * 2 + 1]);
            rows[r].setVisibility(any ? View.VISIBLE : View.GONE);
        }
        arrangePkExtra(slotHeight);
    }

    /** Stage layout: host plus two seats on top, then up to three rows of three. */
    private void arrangeStage() {
        if (stageBoard == null || stageTop == null) return;
        stageBoard.setVisibility(VISIBLE);
        // Stage cells stop at twelve; people past that are not placed.
        int total = Math.min(people.size(), MAX_PEOPLE);
        RoomModels.Seat[] plan = distributeStage(total);
        // Labels are cell indexes, so seatLabel() shows the host text for cell 0 and index + 1 for
        // the rest.
        for (int i = 0; i < stageCells.length; i++) stageCells[i].label = i;

        int margin = getResources().getDimensionPixelSize(R.dimen._2sdp);
        for (Cell cell : stageCells) {
            ViewGroup.MarginLayoutParams mm =
                    (ViewGroup.MarginLayoutParams) cell.root.getLayoutParams();
            if (mm != null && mm.leftMargin != margin) {
                mm.setMargins(margin, margin, margin, margin);
                cell.root.setLayoutParams(mm);
            }
        }

        int width = boardWidth();
        int stageHeight = (int) (width * STAGE_TOP_RATIO);
        // Grid rows = ceil((total − 3) / 3), at most three: total 5 gives 1 row, total 12 gives 3.
        int gridRows = total <= 3 ? 0 : Math.min(STAGE_ROWS,
                (total - 3 + STAGE_COLS - 1) / STAGE_COLS);
        int gridHeight = (int) (width / (float) STAGE_COLS * STAGE_CELL_RATIO);
        // Shrink grid rows first, then the top area, to fit within maxHeight.
        if (maxHeight > 0 && total > 0) {
            int naturalHeight = stageHeight + gridRows * gridHeight;
            // Example: width 1080, 12 people, maxHeight 1200: rows become max(216, 94) = 216, the
            // total of 1566 still overflows, so the top becomes max(540, 1200 − 648) = 552.
            if (naturalHeight > maxHeight && gridRows > 0) {
                int minGridHeight = (int) (width / (float) STAGE_COLS * 0.6f);
                gridHeight = Math.max(minGridHeight, (maxHeight - stageHeight) / gridRows);
                naturalHeight = stageHeight + gridRows * gridHeight;
            }
            if (naturalHeight > maxHeight)
                stageHeight = Math.max((int) (width * 0.5f),
                        maxHeight - gridRows * gridHeight);
        }
        // With nobody seated the top row is gone and has zero height.
        applyHeight(stageTop, total == 0 ? 0 : stageHeight);
        stageTop.setVisibility(total == 0 ? GONE : VISIBLE);
        placeStage(0, plan, false, true);
        placeStage(1, plan, false, true);
        // With one or two people cell 2 is gone, so cell 1 takes the whole column height; with one
        // person cell 1 stays invisible and the host keeps half the width.
        if (total <= 2) {
            stageCells[2].root.setVisibility(GONE);
            stageCells[2].release();
        } else {
            placeStage(2, plan, false, true);
        }

        for (int r = 0; r < STAGE_ROWS; r++) {
            // A grid row shows when any of its cells has a seat; placeStage makes its unfilled
            // cells invisible so the columns keep equal widths.
            int first = 3 + r * STAGE_COLS;
            boolean used = false;
            for (int c = 0; c < STAGE_COLS; c++)
                used |= first + c < total && plan[first + c] != null;
            stageGridRows[r].setVisibility(used ? VISIBLE : GONE);
            if (used) applyHeight(stageGridRows[r], gridHeight);
            for (int c = 0; c < STAGE_COLS; c++) {
                if (used) placeStage(first + c, plan, true, false);
                else stageCells[first + c].release();
            }
        }
    }

    /**
     * hideWhenEmpty only matters for slot 0; any other empty cell turns invisible.
     */
    private void placeStage(int slot, RoomModels.Seat[] plan, boolean small,
                            boolean hideWhenEmpty) {
        Cell cell = stageCells[slot];
        RoomModels.Seat seat = slot < plan.length ? plan[slot] : null;
        if (seat == null) {
            cell.root.setVisibility(hideWhenEmpty && slot == 0 ? GONE : INVISIBLE);
            cell.release();
            return;
        }
        cell.root.setVisibility(VISIBLE);
        bind(cell, seat, small, false, false);
    }

    /**
     * Already seated people keep their stage cell; the others fill the free cells in order.
     */
    private RoomModels.Seat[] distributeStage(int total) {
        // Same stability rule as distribute(), using stage cell indexes as positions.
        RoomModels.Seat[] out = new RoomModels.Seat[total];
        if (total == 0) return out;
        out[0] = people.get(0);
        boolean[] placed = new boolean[people.size()];
        placed[0] = true;
        for (int i = 1; i < people.size(); i++) {
            // A stored index must be below total, since the board may have shrunk and cells past
            // total are not shown.
            int label = stageIndexOf(people.get(i));
            if (label > 0 && label < total && out[label] == null) {
                out[label] = people.get(i);
                placed[i] = true;
            }
        }
        // Free cells fill from index 1; once all total cells are used the remaining people are
        // skipped.
        int next = 1;
        for (int i = 1; i < people.size(); i++) {
            if (placed[i]) continue;
            while (next < total && out[next] != null) next++;
            if (next >= total) break;
            out[next] = people.get(i);
        }
        return out;
    }

    /**
     * Only visible cells count, so a cell hidden earlier does not pin its old occupant.
     */
    private int stageIndexOf(RoomModels.Seat seat) {
        if (seat.user == null) return -1;
        for (int i = 0; i < stageCells.length; i++)
            if (stageCells[i].seat != null && stageCells[i].seat.user != null
                    && stageCells[i].seat.user.agoraUid == seat.user.agoraUid
                    && stageCells[i].root.getVisibility() == VISIBLE) return i;
        return -1;
    }

    /** Shows each PK side's 6th and 7th people in the extra row. */
    private void arrangePkExtra(int slotHeight) {
        if (pkExtraRow == null) return;
        // Needed when either side has more than five seats (host plus four guests).
        boolean visible = pkMode
                && (people.size() > CELLS_PER_SLOT + 1 || pkTheirs.size() > CELLS_PER_SLOT + 1);
        pkExtraRow.setVisibility(visible ? VISIBLE : GONE);
        if (!visible) {
            for (Cell cell : pkExtraCells) if (cell != null) cell.release();
            return;
        }

        applyHeight(pkExtraRow, pkGuestLineHeight());
        for (int c = 0; c < pkExtraCells.length; c++) {
            Cell cell = pkExtraCells[c];
            // Cells 0 and 1 are left, 2 and 3 right; the list index is 5 + c % 2, so cells 0 and 2
            // show index 5 and cells 1 and 3 index 6.
            boolean rightColumn = c >= CELLS_PER_SLOT / 2;
            int slot = CELLS_PER_SLOT + 1 + c % (CELLS_PER_SLOT / 2);
            List<RoomModels.Seat> guests = rightColumn ? pkRightList() : pkLeftList();
            RoomModels.Seat seat = slot < guests.size() ? guests.get(slot) : null;
            if (seat == null) {
                cell.root.setVisibility(INVISIBLE);
                cell.release();
                continue;
            }
            // The list index becomes the label, so PK badges read 5 or 6.
            cell.label = slot;
            cell.root.setVisibility(VISIBLE);
            bind(cell, seat, true, pkPeerColumn(rightColumn), rightColumn);
        }
    }

    /**
     * Resetting to 0 first means unassigned cells read as host. In PK the guest cells get 1 to 4
     * per side; in pip every label stays 0 and bind() hides the badge.
     */
    private void assignLabels() {
        for (Cell[] slot : cells)
            for (Cell cell : slot) cell.label = 0;

        if (pkMode) {
            for (int c = 0; c < CELLS_PER_SLOT; c++) {
                cells[2][c].label = c + 1;
                cells[3][c].label = c + 1;
            }
        } else {
            int total = people.size();
            if (total == 0 || pipMode) return;
            int[][] spots = spotsFor(total);
            for (int i = 0; i < spots.length; i++)
                if (spots[i] != null) cells[spots[i][0]][spots[i][1]].label = i;
        }
    }

    /**
     * PK labels show as is (guest 3 shows "3"); other labels are zero-based, so 3 shows "4".
     */
    private String seatLabel(Cell cell) {
        if (cell.label <= 0) return getContext().getString(R.string.host_label);
        return String.valueOf(pkMode ? cell.label : cell.label + 1);
    }

    private static boolean isEmptySlot(RoomModels.Seat[] slot) {
        for (RoomModels.Seat s : slot) if (s != null) return false;
        return true;
    }

    /**
     * Before the first layout getWidth() is 0, so screen width stands in; onSizeChanged rearranges
     * once the real width is known.
     */
    private int boardWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A 1080 px board gives 540 × 1.05 = 567 px plus 45sdp.
     */
    private int pkHostHeight() {
        return (int) (boardWidth() / 2f * 1.05f) + getResources().getDimensionPixelSize(R.dimen._45sdp);
    }

    /**
     * A 1080 px board gives 540 × 0.55 = 297 px per guest line.
     */
    private int pkGuestLineHeight() {
        return (int) (boardWidth() / 2f * 0.55f);
    }

    /**
     * In pip each slot is half the screen height, whatever the board width.
     */
    private int slotHeight() {
        if (pipMode) return getResources().getDisplayMetrics().heightPixels / 2;
        int base = (int) ((getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels)
                / 2f * CELL_RATIO);
        return base + getResources().getDimensionPixelSize(EXTRA_SLOT_HEIGHT);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted: requesting layout from inside a layout pass is not honoured.
        if (w > 0 && w != oldw) post(this::arrange);
    }

    /**
     * Writes layout params only on a change, so repeated arranges don't request layout each time.
     */
    private void applyHeight(View v, int h) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null && lp.height != h) {
            lp.height = h;
            v.setLayoutParams(lp);
        }
    }

    /**
     * Pushes one seat into one cell. Empty seats and camera-off seats return early; only seats
     * with video reach the renderer, stream quality and PK result steps.
     */
    private void bind(Cell cell, RoomModels.Seat seat, boolean small, boolean peer,
                      boolean rightColumn) {
        // A new user, size or side makes the cached speaking state stale; a side change also drops
        // the video because own and peer video come from different binder methods.
        if (cell.seat == null || cell.seat.user == null || seat.user == null
                || cell.seat.user.agoraUid != seat.user.agoraUid || cell.small != small
                || cell.peer != peer) {
            cell.forgetSpeaking();
            if (cell.peer != peer) cell.clearVideo();
        }
        cell.seat = seat;
        cell.small = small;
        cell.peer = peer;
        cell.rightColumn = rightColumn;
        // The listeners capture this seat, and each bind replaces them so taps report the latest
        // seat.
        cell.root.setOnClickListener(v -> {
            if (clickListener == null) return;
            if (pkMode && seat.isEmpty()) {
                clickListener.onPkEmptySeatClick(seat, cell.peer);
                return;
            }

            if (cell.peer) clickListener.onSeatInfoClick(seat);
            else clickListener.onSeatClick(seat);
        });
        cell.infoPill.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onSeatInfoClick(seat);
        });

        cell.number.setText(seatLabel(cell));
        // PK guest badges are blue in the right column and red in the left; hosts (label 0) keep
        // the default background.
        if (pkMode && cell.label > 0) {
            cell.badge.setBackgroundResource(rightColumn
                    ? R.drawable.pk_seat_num_blue : R.drawable.pk_seat_num_red);
        } else {
            cell.badge.setBackgroundResource(R.drawable.seat_badge_bg);
        }
        cell.audioBox.setVisibility(View.GONE);
        // Empty seat: video, info, ranks and result image are cleared, and the speaking border
        // becomes invisible.
        if (seat.isEmpty()) {
            cell.clearVideo();
            cell.empty.setVisibility(View.VISIBLE);
            cell.infoPill.setVisibility(View.GONE);
            cell.muted.setVisibility(View.GONE);
            cell.kick.setVisibility(View.GONE);
            cell.badge.setVisibility(pipMode ? View.GONE : View.VISIBLE);
            cell.rankBox.setVisibility(View.GONE);
            cell.rankBadge.reset();
            cell.audioRankBox.setVisibility(View.GONE);
            cell.audioRankBadge.reset();
            cell.stopPkPulse();
            if (cell.pkResult != null) {
                cell.pkResult.animate().cancel();
                cell.pkResult.setVisibility(View.GONE);
            }
            cell.appliedPkResult = 0;
            cell.speaking.setVisibility(View.INVISIBLE);
            return;
        }

        cell.badge.setVisibility(pipMode ? View.GONE : View.VISIBLE);
        if (pipMode) {
            cell.root.setBackgroundColor(0xFF181A36);
        } else {
            cell.root.setBackgroundResource(R.drawable.seat_cell_bg);
        }
        // Pip turns off corner clipping on the rounded video frame.
        if (cell.video instanceof RoundedFrame)
            ((RoundedFrame) cell.video).setClipEnabled(!pipMode);
        cell.infoPill.setVisibility(pipMode ? View.GONE : View.VISIBLE);
        float dp = getResources().getDisplayMetrics().density;
        cell.infoAvatar.setVisibility(small ? View.GONE : View.VISIBLE);
        cell.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, small ? 8f : 10f);
        cell.diamonds.setTextSize(TypedValue.COMPLEX_UNIT_SP, small ? 8f : 10f);
        // Name and diamonds are capped at 56 dp on small cells and 82 dp on whole ones.
        int maxWidth = (int) (dp * (small ? 56 : 82));
        cell.name.setMaxWidth(maxWidth);
        cell.diamonds.setMaxWidth(maxWidth);
        int padH = (int) (dp * (small ? 5 : 10));
        int padV = (int) (dp * (small ? 2 : 3));
        cell.infoPill.setPadding(padH, padV, padH, padV);
        cell.name.setText(clipName(seat.user.name, small));
        cell.diamonds.setText(Numbers.compact(Numbers.parse(seat.user.diamonds)));
        // The info avatar is hidden on small cells, so its image is not loaded there.
        if (!small) {
            Glide.with(cell.infoAvatar).load(seat.user.avatarUrl)
                    .placeholder(R.drawable.sample_profile_img)
                    .error(R.drawable.sample_profile_img)
                    .into(cell.infoAvatar);
        }
        // Rank badges appear only on whole cells whose user has a badge.
        boolean ranked = !small && seat.user.badge != null;
        cell.rankBox.setVisibility(ranked ? View.VISIBLE : View.GONE);
        if (ranked) cell.rankBadge.show(seat.user.badge);
        else cell.rankBadge.reset();

        cell.empty.setVisibility(View.GONE);
        cell.muted.setVisibility(seat.isMuted || seat.isSelfMuted ? View.VISIBLE : View.GONE);
        // Only the host may kick, never from seat 0 or the other team's side.
        cell.kick.setVisibility(!pipMode && amHost && seat.index != 0
                && seat.user != null && !cell.peer ? View.VISIBLE : View.GONE);
        // Kick reports the seat captured at bind time.
        cell.kick.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onSeatKick(seat);
        });
        // Camera off: the container is cleared and the avatar shown, and bind returns before the
        // video and PK result steps.
        if (!seat.videoOn) {
            cell.clearVideo();
            cell.audioBox.setVisibility(View.VISIBLE);
            Glide.with(cell.avatar).load(seat.user.avatarUrl)
                    .placeholder(R.drawable.sample_profile_img)
                    .error(R.drawable.sample_profile_img)
                    .into(cell.avatar);
            showAudioBadge(cell, seat, small, dp);
            cell.bindSpeaking(seat, speakingUids, pipMode);
            return;
        }

        // While the board is not visible no renderer is attached; a later bind attaches it because
        // boundUid still differs.
        if (getVisibility() != View.VISIBLE) return;

        int uid = seat.user.agoraUid;
        // Whole cells ask for the big stream, small cells for the small one.
        boolean big = !small;
        // Same uid with a live renderer: the local user and peers are never switched, only
        // own-side remote streams.
        if (cell.boundUid == uid && cell.video.getChildCount() != 0) {
            // Same user already rendering: only switch the remote stream quality if needed.
            if (cell.boundBig != big && uid != myUid && !cell.peer) {
                cell.boundBig = big;
                if (videoBinder != null) videoBinder.setRemoteQuality(uid, big);
            }
        } else {
            // Removes any leftover view before attaching a new renderer for this uid.
            cell.video.removeAllViews();
            cell.boundUid = uid;
            cell.boundBig = big;
            if (videoBinder != null) {
                if (cell.peer) videoBinder.bindPeerVideo(cell.video, uid);
                else if (uid == myUid) videoBinder.bindLocalVideo(cell.video);
                else videoBinder.bindRemoteVideo(cell.video, uid, big);
            }
        }
        cell.bindSpeaking(seat, speakingUids, pipMode);
        // Only whole cells in PK show a result, read from the right or left value by column; every
        // other case passes 0, which hides it.
        if (cell.pkResult != null) {
            int result = pkMode && !small
                    ? (rightColumn ? pkResultRight : pkResultLeft) : 0;
            applyPkResult(cell, result);
        }
    }

    /** Sizes the camera-off avatar and places the rank badge over its top-left edge. */
    private void showAudioBadge(Cell cell, RoomModels.Seat seat, boolean small, float dp) {
        // Avatar edge is 44 dp on small cells and 96 dp on whole ones.
        int px = (int) (dp * (small ? 44 : 96));
        ViewGroup.LayoutParams lp = cell.avatar.getLayoutParams();
        if (lp.width != px) {
            lp.width = px;
            lp.height = px;
            cell.avatar.setLayoutParams(lp);
        }

        boolean ranked = seat.user != null && seat.user.badge != null;
        cell.audioRankBox.setVisibility(ranked ? View.VISIBLE : View.GONE);
        if (!ranked) {
            cell.audioRankBadge.reset();
            return;
        }
        // The badge box is pulled up and left so only a notch overlaps the avatar: density 3 on a
        // whole cell gives px 288, edge 159, notch round(10.5) = 11 and margins of −148 px.
        int edge = (int) (dp * (small ? 16 : 53));
        int notch = Math.max(1, Math.round(px * 3f / 82f));
        int out = -(edge - notch);
        ViewGroup.MarginLayoutParams blp =
                (ViewGroup.MarginLayoutParams) cell.audioRankBox.getLayoutParams();
        // Width and start margin change together with the other two values, so checking them is
        // enough.
        if (blp.width != edge || blp.getMarginStart() != out) {
            blp.width = edge;
            blp.height = edge;
            blp.setMarginStart(out);
            blp.topMargin = out;
            cell.audioRankBox.setLayoutParams(blp);
        }
        cell.audioRankBadge.show(seat.user.badge);
    }

    /** Trims the name and cuts it to a code-point limit with an ellipsis. */
    private static String clipName(String name, boolean smallSeat) {
        // Counting code points keeps a cut from splitting a surrogate pair; "Alexandra Konstantin"
        // on a whole cell (limit 12) becomes "Alexandra Ko…".
        if (name == null) return "";
        int limit = smallSeat ? NAME_CHARS_SMALL : NAME_CHARS_WHOLE;
        String s = name.trim();
        int len = s.codePointCount(0, s.length());
        if (len <= limit) return s;
        return s.substring(0, s.offsetByCodePoints(0, limit)) + "…";
    }
}
