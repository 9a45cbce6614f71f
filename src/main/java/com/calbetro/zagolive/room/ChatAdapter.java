package com.calbetro.zagolive.room;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.decoration.BadgeView;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.GiftArt;
import com.bumptech.glide.Glide;
import com.opensource.svgaplayer.SVGAImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-room chat list: plain messages with the sender's name, gift lines,
 * join / seat-request / emoji / follow lines, system notices and the visitor
 * follow card. Tapping a row with a known sender reports it through
 * {@link OnNameClick}.
 *
 * The list holds at most {@link #MAX_MESSAGES} rows; older rows are dropped.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {

    /**
     * Older rows are trimmed past this count in add(); for example, the 201st row drops row 0.
     */
    private static final int MAX_MESSAGES = 200;

    private final List<Entry> entries = new ArrayList<>();
    private final OnNameClick nameClickListener;

    /**
     * One chat row: the id of the user who sent it, or {@code null} for rows
     * with no single sender, and the message itself.
     */
    public static class Entry {
        public final String senderId;
        public final ChatMessage message;

        public Entry(String senderId, ChatMessage message) {
            this.senderId = senderId;
            this.message = message;
        }
    }

    /** Called with the sender's id when a row with a known sender is tapped. */
    public interface OnNameClick {
        void onNameClick(String senderId);
    }

    /** Names longer than this are shortened with a trailing "..". */
    private static final int NAME_MAX = 20;

    /** Runs when the follow card's button is tapped. */
    private Runnable followCardListener;

    public ChatAdapter(OnNameClick nameClickListener) {
        this.nameClickListener = nameClickListener;
    }

    public void setFollowCardListener(Runnable listener) {
        this.followCardListener = listener;
    }

    /** Removes every follow card from the list. */
    public void removeFollowCards() {
        // Walks backwards so that removing a row never shifts a row that is still to be checked,
        // and each removal is reported at its current position.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).message.isFollowCard()) {
                entries.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    /** Appends a row, dropping the oldest ones beyond {@link #MAX_MESSAGES}. */
    public void add(Entry entry) {
        // The insert is reported before trimming, so the following range removal at 0 applies to a
        // list that already holds the new row.
        entries.add(entry);
        notifyItemInserted(entries.size() - 1);
        // cap the list — oldest rows go first
        if (entries.size() > MAX_MESSAGES) {
            // Usually 1, because each add grows the list by one row.
            int drop = entries.size() - MAX_MESSAGES;
            entries.subList(0, drop).clear();
            notifyItemRangeRemoved(0, drop);
        }
    }

    /**
     * Fills in the display name on rows from this sender that have no name
     * yet.
     */
    public void fillName(String senderId, String name) {
        // senderId must not be null; rows whose senderId is null never match. A name that is
        // already set is never overwritten.
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (!senderId.equals(entry.senderId)) continue;
            if (entry.message.name == null || entry.message.name.isEmpty()) {
                entry.message.name = name;
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 1 means the follow card and 0 every other row; onCreateViewHolder picks the layout and
        // holder mode from the same values.
        return entries.get(position).message.isFollowCard() ? 1 : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == 1 ? R.layout.item_chat_follow_card
                        : R.layout.item_room_chat, parent, false);
        return new Holder(view, viewType == 1);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Entry entry = entries.get(position);
        ChatMessage m = entry.message;
        View root = holder.itemView;

        if (m.isFollowCard()) {
            bindFollowCard(holder, m);
            return;
        }

        // recycled rows may still show the extras of an earlier message
        holder.giftIcon.setVisibility(View.GONE);
        holder.giftIcon.stopAnimation(true);
        holder.levelIcon.setVisibility(View.GONE);
        if (holder.level != null) {
            // System rows never show the level chip, whatever level they carry.
            boolean showLevel = !m.isSystem()
                    && m.level != null && !m.level.isEmpty();
            holder.level.setVisibility(showLevel ? View.VISIBLE : View.GONE);
            if (showLevel) {
                holder.level.setText(m.level);
                // A missing or unparsable colour falls back to the default grey.
                holder.level.setBackgroundTintList(ColorStateList.valueOf(
                        chipColor(m.levelColor)));
            }
        }
        // the message carries its own badge media, so the badge needs no catalog state
        if (holder.badgeBox != null && holder.badge != null) {
            boolean showBadge = !m.isSystem()
                    && m.badgeUrl != null && !m.badgeUrl.isEmpty();
            holder.badgeBox.setVisibility(showBadge ? View.VISIBLE : View.GONE);
            if (showBadge) {
                ApiModels.Decoration badge = new ApiModels.Decoration();
                badge.animationUrl = m.badgeUrl;
                badge.assetType = m.badgeType;
                holder.badge.show(badge);
            } else {
                // Reset so that a recycled row stops showing the badge of an earlier message.
                holder.badge.reset();
            }
        }
        // gift lines use their own text size
        holder.text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                root.getResources().getDimension(
                        m.isGift() ? R.dimen.room_chat_gift_t_size
                                : R.dimen.room_chat_t_size));

        // a system notice is one bold line without a name; everything else is
        // "name + body"
        if (m.isSystem()) {
            if (holder.name != null) holder.name.setVisibility(View.GONE);
            holder.text.setText(colored(
                    m.m != null ? m.m : "",
                    color(root, R.color.chat_system), true));
        } else {
            // A whitespace-only name counts as no name and hides the name view.
            String nm = m.name != null ? m.name.trim() : "";
            if (holder.name != null) {
                boolean hasName = !nm.isEmpty();
                holder.name.setVisibility(hasName ? View.VISIBLE : View.GONE);
                if (hasName) {
                    holder.name.setText(nm);
                    holder.name.setTextColor(nameColor(root, m));
                }
            }
            holder.text.setText(colored(body(root, m), bodyColor(root, m), false));
        }

        // Only shown when a URL is present; otherwise the reset above keeps it hidden.
        if (m.levelIcon != null && !m.levelIcon.isEmpty()) {
            holder.levelIcon.setVisibility(View.VISIBLE);
            Glide.with(holder.levelIcon).load(m.levelIcon).into(holder.levelIcon);
        }
        // the gift's own small image on the gift line, if enabled in the app config
        if (giftIconOn(root) && m.isGift()
                && m.giftIcon != null && !m.giftIcon.isEmpty()) {
            holder.giftIcon.setVisibility(View.VISIBLE);
            showGiftIcon(holder.giftIcon, m.giftIcon);
        }

        // the header collapses when none of its parts is shown
        if (holder.header != null) {
            // This must run after the name, level, badge and level icon are set, because it reads
            // their final visibility.
            boolean meta = shown(holder.name) || shown(holder.level)
                    || shown(holder.badgeBox) || shown(holder.levelIcon);
            holder.header.setVisibility(meta ? View.VISIBLE : View.GONE);
        }
        // Runs last, since it measures only the parts that ended up visible.
        fitName(holder);

        // Failed rows are dimmed to 45% opacity.
        root.setAlpha(m.failed ? 0.45f : 1f);

        // rows with a known sender open that sender through the listener
        if (nameClickListener != null && entry.senderId != null
                && !m.isSystem()) {
            // The listener is set or cleared on every bind, so a recycled row never keeps the
            // previous sender's handler.
            root.setOnClickListener(v ->
                    nameClickListener.onNameClick(entry.senderId));
        } else {
            root.setOnClickListener(null);
        }
    }

    /** Cached app-config switch for showing gift icons on chat rows. */
    private Boolean showGiftIcon;

    private boolean giftIconOn(View root) {
        // null means the config has not been read yet. It is read once per adapter, so later
        // config changes are not seen.
        if (showGiftIcon == null) {
            showGiftIcon = AppConfigManager
                    .get(root.getContext()).chatGiftIcon();
        }
        return showGiftIcon;
    }

    /** Loads the gift art into the gift icon view. */
    private void showGiftIcon(SVGAImageView icon,
                              String url) {
        GiftArt.into(icon, icon, url, 0);
    }

    /** Whether a view exists and is visible. */
    private static boolean shown(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** Name colour by message kind. */
    private int nameColor(View root, ChatMessage m) {
        // Gift and follow lines share the gift colour. Seat requests use the system colour for
        // both the name and the body.
        if (m.isGift() || m.isFollow()) return color(root, R.color.chat_gift_name);
        if (m.isJoin()) return color(root, R.color.chat_join_name);
        if (m.isSeatRequest()) return color(root, R.color.chat_system);
        return color(root, R.color.chat_name);
    }

    /** Body colour by message kind. */
    private int bodyColor(View root, ChatMessage m) {
        if (m.isGift() || m.isFollow()) return color(root, R.color.chat_gift_text);
        if (m.isSeatRequest()) return color(root, R.color.chat_system);
        return color(root, R.color.chat_text);
    }

    private String body(View root, ChatMessage m) {
        if (m.isGift()) return giftLine(root, m);
        if (m.isJoin()) return root.getContext().getString(R.string.chat_joined);
        if (m.isSeatRequest()) return root.getContext().getString(R.string.chat_seat_request);
        if (m.isEmoji()) return root.getContext().getString(
                R.string.chat_sent_emoji, EmojiRain.at(m.emojiIndex));
        // For a follow line, m holds the host's name, and it is shortened like any other name.
        if (m.isFollow()) return root.getContext().getString(
                R.string.chat_followed, shortName(m.m));
        return m.m == null ? "" : m.m;
    }

    /** The gift line: "sent <gift> ×<count> to <receiver> · <price> diamonds". */
    private String giftLine(View root, ChatMessage m) {
        String head = root.getContext().getString(R.string.chat_sent_gift);
        String to = root.getContext().getString(R.string.chat_to);
        StringBuilder line = new StringBuilder(head).append(' ').append(m.giftName)
                .append(" ×").append(Math.max(1, m.giftCount));
        if (m.receiverName != null && !m.receiverName.isEmpty()) {
            line.append(' ').append(to).append(' ').append(m.receiverName);
        }
        if (m.giftPrice > 0) {
            line.append(" · ").append(m.giftPrice).append(' ')
                    .append(root.getContext().getString(R.string.chat_diamonds));
        }
        return line.toString();
    }

    private CharSequence colored(String text, int color, boolean bold) {
        SpannableStringBuilder out = new SpannableStringBuilder(text);
        out.setSpan(new ForegroundColorSpan(color), 0, text.length(),
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) {
            out.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }

    /** Visitor follow card: the host's avatar and name, plus a follow button. */
    private void bindFollowCard(Holder h, ChatMessage m) {
        if (h.cardAvatar != null) {
            // The same image stands in while loading and when the load fails, including when
            // avatarUrl is null.
            Glide.with(h.cardAvatar).load(m.avatarUrl)
                    .placeholder(R.drawable.sample_profile_img)
                    .error(R.drawable.sample_profile_img)
                    .into(h.cardAvatar);
        }
        if (h.cardTitle != null) {
            h.cardTitle.setText(h.itemView.getContext().getString(
                    R.string.follow_card_title, shortName(m.name)));
        }
        if (h.cardFollowBtn != null) {
            // followCardListener is read at tap time, so a listener set after binding still takes
            // effect.
            h.cardFollowBtn.setOnClickListener(v -> {
                if (followCardListener != null) followCardListener.run();
            });
        }
    }

    /**
     * Caps the name's width so the level chip, badge and level icon after it
     * stay visible: the list width minus the row padding, those parts and a
     * small gap.
     */
    private void fitName(Holder holder) {
        if (holder.name == null || !shown(holder.name)) return;
        float d = holder.itemView.getResources().getDisplayMetrics().density;
        // not laid out yet → leave the name unconstrained
        View column = (View) holder.itemView.getParent();
        int stripW = column != null ? column.getWidth() : 0;
        if (stripW <= 0) return;

        int reserved = holder.itemView.getPaddingLeft()
                + holder.itemView.getPaddingRight();
        if (shown(holder.level)) reserved += chipWidth(holder.level, d);
        if (shown(holder.badgeBox)) reserved += boxWidth(holder.badgeBox, d);
        if (shown(holder.levelIcon)) reserved += boxWidth(holder.levelIcon, d);
        int gap = Math.round(6f * d);
        // Example at density 3: list 1080, padding 48, chip 114, badge box 72, so reserved is 234,
        // gap is 18 and max is 828 px.
        int max = stripW - reserved - gap;
        // A non-positive result leaves the name's width as it was.
        if (max > 0) holder.name.setMaxWidth(max);
    }

    /** Measured width of a level chip incl. its paddings and an 8 dp margin. */
    private int chipWidth(TextView chip, float d) {
        CharSequence text = chip.getText();
        float textW = text == null ? 0f
                : chip.getPaint().measureText(text.toString());
        return Math.round(textW) + chip.getPaddingLeft()
                + chip.getPaddingRight() + Math.round(8f * d);
    }

    /** Width of a trailing box plus 6 dp; 18 dp when it has no width yet. */
    private int boxWidth(View box, float d) {
        int w = box.getWidth();
        // Before the box is measured, 18 dp stands in for its width.
        if (w <= 0) w = Math.round(18f * d);
        return Math.round(6f * d) + w;
    }

    /**
     * A name over {@link #NAME_MAX} characters is cut and ends in "..";
     * null or empty gives an empty string.
     */
    private String shortName(String name) {
        if (name == null || name.isEmpty()) return "";
        // Example: a 25-character name becomes its first 18 characters plus "..", 20 characters in
        // all. A name of exactly 20 is kept as is.
        return name.length() <= NAME_MAX
                ? name : name.substring(0, NAME_MAX - 2) + "..";
    }

    private int color(View root, int colorRes) {
        return ContextCompat.getColor(root.getContext(), colorRes);
    }

    /** Level chip colour from its hex; a default grey when missing or invalid. */
    private static int chipColor(String hex) {
        if (hex == null || hex.isEmpty()) return 0xFF6B7385;
        try {
            // The value is trimmed before parsing; parseColor throws IllegalArgumentException for
            // an unknown format, which lands in the fallback.
            return Color.parseColor(hex.trim());
        } catch (IllegalArgumentException ignored) {
            return 0xFF6B7385;
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    /** Stops the gift animation of a recycled row. */
    @Override
    public void onViewRecycled(Holder holder) {
        // Follow card holders have no gift icon, hence the null check.
        if (holder.giftIcon != null) holder.giftIcon.stopAnimation(true);
        super.onViewRecycled(holder);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final View header;
        final TextView text, name;
        final ImageView cardAvatar;
        final TextView cardTitle;
        final View cardFollowBtn;
        final ImageView levelIcon;
        final TextView level;
        final View badgeBox;
        final BadgeView badge;
        // the gift line's small image
        final SVGAImageView giftIcon;

        Holder(View v, boolean followCard) {
            super(v);
            // In follow card mode every chat-row field is null, and the bind code checks for that
            // before use.
            if (followCard) {               // visitor follow card layout
                text = null; header = null; name = null;
                levelIcon = null; level = null;
                badgeBox = null; badge = null;
                giftIcon = null;
                cardAvatar = v.findViewById(R.id.followCardAvatarId);
                cardTitle = v.findViewById(R.id.followCardTitleId);
                cardFollowBtn = v.findViewById(R.id.followCardBtnId);
                return;
            }
            text = v.findViewById(R.id.chatTextId);
            header = v.findViewById(R.id.chatHeaderId);
            name = v.findViewById(R.id.chatNameId);
            levelIcon = v.findViewById(R.id.chatLevelIconId);
            level = v.findViewById(R.id.chatLevelId);
            badgeBox = v.findViewById(R.id.chatBadgeBoxId);
            badge = v.findViewById(R.id.chatBadgeId);
            giftIcon = v.findViewById(R.id.chatGiftIconId);
            cardAvatar = null; cardTitle = null; cardFollowBtn = null;
        }
    }
}
