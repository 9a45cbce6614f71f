/*
 * Loads the signed-in user's level record on every resume and renders it: the header numbers, an
 * animated progress bar toward the next tier, source-specific hint, rule and column texts, one
 * action button, a tab strip and a table for the whole ladder, and seven privilege cards. Each
 * successful response is cached in data, and bind redraws everything from it. A tab click only
 * changes selectedTier and calls bind again, so tabs, table and cards rebuild without a new
 * request. The privilege cards, PRIVILEGE_KEYS and the privileges list are matched by index.
 * iconColorNow, boxColorNow and painted carry colours across repaints so each repaint animates
 * from where the last one ended.
 */
package com.calbetro.zagolive.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.work_center.Work_center_Activity;
import com.calbetro.zagolive.activity.work_center.Work_center_diamond_seller_Activity;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.LevelApi;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.view.LevelPrivilegeDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the user's level, the progress to the next one, the level ladder and
 * the privileges of the tier selected in the tabs.
 */
public class My_Level_Activity extends AppCompatActivity {

    /**
     * These views are looked up in onCreate. bind only runs after a response arrives, so they are
     * always set by the time it uses them.
     */
    private TextView levelNumber, current, total, next, hint, percent, rule, tableHeader;
    private ProgressBar progress;
    private LinearLayout tabs, table;
    private HorizontalScrollView tabsScroll;
    private View action;
    private TextView actionText;

    /**
     * The last successful response. It stays null until the first load succeeds, and a failed
     * reload leaves the previous value in place.
     */
    private ApiModels.MyLevelResponse data;

    /** The tier selected in the tabs. */
    private int selectedTier = -1;

    /** The tier whose privileges are lit up below. */
    private ApiModels.LevelTier chosenTier;

    /** Privilege keys in card order; a tier grants those listed in its privileges. */
    private static final String[] PRIVILEGE_KEYS = {
            "ENTRY_BAR", "FRAME", "DIAMOND", "GIFT", "VEHICLE", "THEME", "CUSTOMER_SERVICE"
    };

    /** Colours of a privilege the tier does not grant. */
    private static final int LOCKED_BG      = 0x33BDC1C6;
    private static final int LOCKED_ICON    = 0x99FF759A;
    private static final int LOCKED_TITLE   = 0xFF999999;
    private static final int LOCKED_DESC    = 0xFF666666;
    /** Descriptions are one gray for every open privilege. */
    private static final int OPEN_DESC      = 0xFF999999;

    /**
     * Entry i describes the card with id myLevelPriv{i}Id and the key PRIVILEGE_KEYS[i].
     * Reordering one of the three without the others mismatches icons, titles and grants.
     */
    private final List<LevelPrivilegeDialog.Item> privileges = Arrays.asList(
            new LevelPrivilegeDialog.Item(R.drawable.level_priv_entry_bar_preview, R.string.entry_bar,           R.string.level_priv_entry_bar_desc),
            new LevelPrivilegeDialog.Item(R.drawable.level_priv_frame_preview,     R.string.level_priv_frame_title,R.string.level_priv_frame_desc),
            new LevelPrivilegeDialog.Item(R.drawable.red_color_diamond_icon,       R.string.diamond_reward,        R.string.diamond_reward_desc),
            new LevelPrivilegeDialog.Item(R.drawable.level_priv_gift_preview,      R.string.privilege_gift,        R.string.level_priv_gift_desc),
            new LevelPrivilegeDialog.Item(R.drawable.level_priv_entrance_preview,  R.string.level_priv_vehicle_title, R.string.level_priv_entrance_desc),
            new LevelPrivilegeDialog.Item(R.drawable.level_priv_room_bg_preview,   R.string.level_priv_theme_title, R.string.level_priv_room_bg_desc),
            new LevelPrivilegeDialog.Item(R.drawable.level_priv_cs_icon,           R.string.exclusive_customer_service, R.string.level_priv_cs_desc)
    );

    /** The colour each privilege icon and the box behind it currently show,
     *  so a repaint animates from them. */
    private final int[] iconColorNow = new int[PRIVILEGE_KEYS.length];
    private final int[] boxColorNow  = new int[PRIVILEGE_KEYS.length];
    /**
     * False until the first paintPrivileges call, so the first paint animates every card up from
     * the locked colours.
     */
    private boolean painted;

    /**
     * Entry point that starts this screen from whatever context the caller holds.
     */
    public static void open(Context context) {
        context.startActivity(new Intent(context, My_Level_Activity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_level);
        // EdgeToEdge lets content draw under the system bars, so the root is padded by their
        // insets. The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(s.left, s.top, s.right, s.bottom);
            return insets;
        });
        // Going through the dispatcher means any registered back callbacks run, just as with the
        // system back gesture.
        findViewById(R.id.myLevelBackId).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        levelNumber = findViewById(R.id.myLevelNumberId);
        current     = findViewById(R.id.myLevelCurrentId);
        total = findViewById(R.id.myLevelTotalId);
        next = findViewById(R.id.myLevelNextId);
        hint = findViewById(R.id.myLevelHintId);
        progress = findViewById(R.id.myLevelProgressId);
        percent = findViewById(R.id.myLevelPercentId);
        tabs = findViewById(R.id.myLevelTabsId);
        tabsScroll = findViewById(R.id.myLevelTabsScrollId);
        rule = findViewById(R.id.myLevelRuleId);
        tableHeader = findViewById(R.id.myLevelTableHeaderId);
        table = findViewById(R.id.myLevelTableId);
        action = findViewById(R.id.myLevelActionId);
        actionText = findViewById(R.id.myLevelActionTextId);
        // Card listeners read chosenTier when tapped, not now, so a tap before any data loads gets
        // privilegesFor(null), the bare items.
        setupPrivileges();

        // Blank until the level data loads.
        hint.setText("");
        next.setText("");
        action.setVisibility(View.GONE);
    }

    /**
     * Each privilege card opens the preview dialog, with reward lines filled
     * from the chosen tier — see {@link #privilegesFor}.
     */
    private void setupPrivileges() {
        // The order must match PRIVILEGE_KEYS and privileges, since the loop index is passed to
        // the dialog as the item to show.
        int[] ids = {
                R.id.myLevelPriv0Id, R.id.myLevelPriv1Id, R.id.myLevelPriv2Id, R.id.myLevelPriv3Id,
                R.id.myLevelPriv4Id, R.id.myLevelPriv5Id, R.id.myLevelPriv6Id
        };
        for (int i = 0; i < ids.length; i++) {
            View card = findViewById(ids[i]);
            // A layout without one of these cards just skips it, and the remaining cards keep
            // their own indices.
            if (card != null) {
                final int index = i;
                card.setOnClickListener(v -> LevelPrivilegeDialog.show(this, privilegesFor(chosenTier), index));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the level after returning from the action
        // screens. Every resume issues a new request.
        load();
    }

    private void load() {
        ApiClient.get(this).create(LevelApi.class).mine().enqueue(new Callback<ApiModels.MyLevelResponse>() {
            @Override public void onResponse(Call<ApiModels.MyLevelResponse> c, Response<ApiModels.MyLevelResponse> r) {
                // The response can arrive after the user has left. Touching views or showing
                // toasts then is skipped.
                if (isFinishing() || isDestroyed()) return;
                // A non-2xx response or an empty body only shows a toast, so whatever was bound
                // before stays on screen.
                if (!r.isSuccessful() || r.body() == null) {
                    toast(getString(R.string.something_went_wrong));
                    return;
                }
                data = r.body();
                bind(data);
            }

            @Override public void onFailure(Call<ApiModels.MyLevelResponse> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                toast(getString(R.string.no_internet));
            }
        });
    }

    private void bind(ApiModels.MyLevelResponse d) {
        // Level 0 is guaranteed to be first, so thresholdOf and the tabs always have a starting
        // rung even if the server sends none.
        List<ApiModels.LevelTier> ladder = withLevelZero(d.tiers);
        // parse turns a null or non-numeric total into 0 instead of failing the whole bind.
        long mine = parse(d.total);

        levelNumber.setText(String.valueOf(d.tier));
        current.setText(nameOf(d.tier, d.name));
        total.setText(commas(mine));

        // No next level: the bar is full.
        ApiModels.NextLevel next = d.next;
        // A missing next tier is treated as the top of the ladder.
        if (next == null) {
            this.next.setText("");
            // showProgress(max) also makes the percent text read 100.
            showProgress(progress.getMax());
            hint.setText(R.string.my_level_max);
        } else {
            this.next.setText(nameOf(d.next.tier, d.next.name));
            // Progress is measured within the current rung. Example: from = 1000, next threshold
            // 5000, mine 2500 gives span 4000 and done 1500; with a max of 100 the fill is
            // 100*1500/4000 = 37. span is at least 1 so equal thresholds cannot divide by zero.
            // The product is taken in long before the int cast.
            long from   = thresholdOf(ladder, d.tier);
            long span   = Math.max(1, parse(d.next.threshold) - from);
            long done   = Math.max(0, Math.min(span, mine - from));
            showProgress((int) (progress.getMax() * done / span));
            // The remaining amount comes straight from the server, not from span - done.
            hint.setText(getString(hintFor(d.source), commas(parse(d.next.remaining))));
        }

        tableHeader.setText(headerFor(d.source));
        rule.setText(ruleFor(d.source));
        bindAction(d.source);

        // The user's own tier is selected only on the first bind. After that a tab choice survives
        // reloads triggered by onResume.
        if (selectedTier < 0) selectedTier = d.tier;
        bindTabs(ladder, d.tier);
        bindTable(ladder, d.tier);

        // The privilege panel reflects the tier you select, like the tabs above it.
        ApiModels.LevelTier chosen = null;
        // The loop keeps the last match. If selectedTier is not on the ladder, chosen is null and
        // every card paints as locked.
        for (ApiModels.LevelTier tier : ladder) if (tier.tier == selectedTier) chosen = tier;
        chosenTier = chosen;
        paintPrivileges(chosen);
    }

    /**
     * The preview items for a tier: a diamond reward shows its amount, an item
     * reward its image, name and validity.
     */
    private List<LevelPrivilegeDialog.Item> privilegesFor(ApiModels.LevelTier tier) {
        // A fresh list is built per tap, one item per privilege in card order, carrying the tier's
        // reward line where one exists.
        List<LevelPrivilegeDialog.Item> out = new ArrayList<>();
        for (int i = 0; i < privileges.size(); i++) {
            LevelPrivilegeDialog.Item base = privileges.get(i);
            ApiModels.LevelReward r = rewardOf(tier, PRIVILEGE_KEYS[i]);
            if (r == null) {
                // No reward row: keep the drawable and the title.
                out.add(base);
                continue;
            }
            String image = null;
            String line;
            // rewardOf is looked up with the privilege key as the reward kind, so only the DIAMOND
            // card can take this branch. All other matches take the item branch.
            if ("DIAMOND".equals(r.kind)) {
                line = getString(R.string.level_reward_diamonds, commas(parse(r.amount)));
            } else {
                image = r.imageUrl;
                // A null validityDays is shown as a permanent reward. Otherwise the day count
                // fills the days string.
                String days = r.validityDays == null
                        ? getString(R.string.level_reward_forever)
                        : getString(R.string.level_reward_days, r.validityDays);
                // Example: item "Rose Frame" with 7 days gives "Rose Frame · " followed by the
                // days text. Without a name, only the days text appears.
                line = (r.itemName != null ? r.itemName + " · " : "") + days;
            }
            out.add(new LevelPrivilegeDialog.Item(base.image, base.title, base.desc, image, line));
        }
        return out;
    }

    /** The reward of {@code kind} the ladder grants at this rung, or null. */
    private static ApiModels.LevelReward rewardOf(ApiModels.LevelTier tier, String kind) {
        // Null tier, null rewards or null entries yield no reward. The first reward whose kind
        // matches wins.
        if (tier == null || tier.rewards == null) return null;
        for (ApiModels.LevelReward r : tier.rewards) {
            if (r != null && kind.equals(r.kind)) return r;
        }
        return null;
    }

    /**
     * Paints the seven privilege cards for the selected tier in its colour,
     * animating the icon and its box from the colours they show now.
     */
    private void paintPrivileges(ApiModels.LevelTier tier) {
        // The resource colour is the fallback. A tier colour that Color.parseColor rejects is
        // ignored, leaving the fallback in place.
        int textColor = ContextCompat.getColor(this, R.color.official_text_color_2);
        if (tier != null && tier.color != null && !tier.color.trim().isEmpty()) {
            try {
                textColor = Color.parseColor(tier.color.trim());
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The box uses the tier colour at alpha 0x33, discarding any alpha it had. Example:
        // "#FF8800" gives 0x33FF8800.
        int openBg = Color.argb(0x33, Color.red(textColor), Color.green(textColor), Color.blue(textColor));

        int[] ids = {
                R.id.myLevelPriv0Id, R.id.myLevelPriv1Id, R.id.myLevelPriv2Id, R.id.myLevelPriv3Id,
                R.id.myLevelPriv4Id, R.id.myLevelPriv5Id, R.id.myLevelPriv6Id
        };
        int pad = getResources().getDimensionPixelSize(R.dimen._10sdp);
        for (int i = 0; i < ids.length; i++) {
            View card = findViewById(ids[i]);
            if (card == null) continue;
            ImageView icon = firstImage(card);
            List<TextView> texts = new ArrayList<>();
            collectTexts(card, texts);
            // A card with no ImageView is skipped entirely, so its texts keep their current
            // colours.
            if (icon == null) continue;

            // A privilege is open only when the tier's privilege list contains its exact key.
            boolean open = tier != null && tier.privileges != null
                    && tier.privileges.contains(PRIVILEGE_KEYS[i]);
            final int iconTo = open ? textColor : LOCKED_ICON;
            final int boxTo  = open ? openBg    : LOCKED_BG;

            // A bare icon gets the rounded box (level_priv_icon_bg) and padding
            // that the box tint is applied to.
            if (icon.getBackground() == null) {
                icon.setBackgroundResource(R.drawable.level_priv_icon_bg);
                icon.setPadding(pad, pad, pad, pad);
            }

            // The arrays hold the previous repaint's targets, which is where its animations end,
            // so switching tabs fades from the old tier's colours to the new one's.
            int iconFrom = painted ? iconColorNow[i] : LOCKED_ICON;
            int boxFrom  = painted ? boxColorNow[i]  : LOCKED_BG;
            iconColorNow[i] = iconTo;
            boxColorNow[i]  = boxTo;

            animateColor(iconFrom, iconTo, c -> icon.setColorFilter(c, PorterDuff.Mode.SRC_IN));
            animateColor(boxFrom,  boxTo,  c -> ViewCompat.setBackgroundTintList(icon, ColorStateList.valueOf(c)));
            // The first TextView found depth-first is treated as the title and the second as the
            // description. A card with fewer keeps its other text colours.
            if (texts.size() >= 1) texts.get(0).setTextColor(open ? Color.WHITE : LOCKED_TITLE);
            if (texts.size() >= 2) texts.get(1).setTextColor(open ? OPEN_DESC : LOCKED_DESC);
        }
        painted = true;
    }

    /**
     * Receives each interpolated colour so one animator helper can drive both the icon filter and
     * the background tint.
     */
    private interface ColorStep { void on(int color); }

    /** Eases from one colour to the other over 600ms, or sets it at once if they match. */
    private static void animateColor(int from, int to, ColorStep step) {
        // Equal colours skip the animator and apply the value once, which also covers every
        // locked-to-locked card.
        if (from == to) {
            step.on(to);
            return;
        }
        // ArgbEvaluator blends alpha, red, green and blue separately, so the box's translucency
        // fades along with its hue.
        ValueAnimator a = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        a.setDuration(600);
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        a.addUpdateListener(x -> step.on((Integer) x.getAnimatedValue()));
        a.start();
    }

    private static ImageView firstImage(View v) {
        // Depth-first, pre-order search that stops at the first ImageView, including the view
        // itself.
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ImageView found = firstImage(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collectTexts(View v, List<TextView> out) {
        // Collects every TextView in depth-first order. TextView subclasses such as buttons count
        // too.
        if (v instanceof TextView) { out.add((TextView) v); return; }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }

    /**
     * Eases the bar to {@code value}; any non-zero fill shows at least 1% of
     * the bar.
     */
    private void showProgress(int value) {
        int max = progress.getMax();
        // Any non-zero value is raised to at least max/100 so a tiny fill stays visible. Example:
        // max 1000, value 3 gives shown 10. The percent text still uses the raw value and reads 0.
        int shown = value > 0 ? Math.max(value, max / 100) : 0;
        ObjectAnimator anim = ObjectAnimator.ofInt(
                progress, "progress", progress.getProgress(), shown);
        anim.setDuration(700);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
        // Floor keeps the text from claiming a percent not yet reached. Example: value 999 of 1000
        // reads 99, not 100.
        percent.setText(getString(R.string.my_level_percent, (int) Math.floor(value * 100.0 / max)));
    }

    private void bindTabs(List<ApiModels.LevelTier> ladder, int myTier) {
        // The strip is rebuilt on every bind, so each tab's click handler and selection state
        // always match the current ladder.
        tabs.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        View selectedView = null;
        for (ApiModels.LevelTier t : ladder) {
            View v = inflater.inflate(R.layout.item_my_level_tab, tabs, false);
            TextView text = v.findViewById(R.id.myLevelTabTextId);
            View line = v.findViewById(R.id.myLevelTabLineId);
            // The highlight follows selectedTier, the tier the user tapped, not the user's own
            // tier.
            boolean selected = t.tier == selectedTier;

            text.setText(nameOf(t.tier, t.name));
            text.setTextColor(ContextCompat.getColor(this, selected ? R.color.white : R.color.dark_charcoal));
            line.setVisibility(selected ? View.VISIBLE : View.GONE);

            // A tab tap redraws from the cached response without a network call. With no cached
            // data nothing redraws.
            v.setOnClickListener(x -> {
                selectedTier = t.tier;
                if (data != null) bind(data);
            });
            tabs.addView(v);
            if (selected) selectedView = v;
        }
        // Scroll the selected tab into view, deferred until the row has laid
        // out so the scroll has real extents to work against.
        final View target = selectedView;
        if (target != null) {
            // post runs after layout, when getLeft and getWidth are real. Example: tab left 600 in
            // a 900-wide strip scrolls to 300, putting the tab a third of the way in.
            tabsScroll.post(() -> tabsScroll.smoothScrollTo(
                    Math.max(0, target.getLeft() - tabsScroll.getWidth() / 3), 0));
        }
    }

    private void bindTable(List<ApiModels.LevelTier> ladder, int myTier) {
        // Rows are inflated fresh each bind, in ladder order, with level 0 as row 0.
        table.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < ladder.size(); i++) {
            ApiModels.LevelTier t = ladder.get(i);
            View row = inflater.inflate(R.layout.item_my_level_row, table, false);

            // Stripe alternate rows with level_bottom_shadow_card.
            if (i % 2 == 1) row.setBackgroundResource(R.drawable.level_bottom_shadow_card);

            LinearLayout badge = row.findViewById(R.id.myLevelRowBadgeId);
            ImageView icon = row.findViewById(R.id.myLevelRowIconId);
            TextView name = row.findViewById(R.id.myLevelRowNameId);
            TextView target = row.findViewById(R.id.myLevelRowTargetId);

            // Tiers 11 and up get the orange badge with a wider plate and a
            // larger icon; tiers 6 and up the red one.
            if (t.tier >= 11) {
                badge.setBackgroundResource(R.drawable.level_orange_bottom_button);
                icon.setImageResource(R.drawable.level_orange_bottom_button_image);
                ViewGroup.LayoutParams blp = badge.getLayoutParams();
                blp.width = getResources().getDimensionPixelSize(R.dimen._60sdp);
                badge.setLayoutParams(blp);
                ViewGroup.LayoutParams ilp = icon.getLayoutParams();
                ilp.width = ilp.height = getResources().getDimensionPixelSize(R.dimen._14sdp);
                icon.setLayoutParams(ilp);
            } else if (t.tier >= 6) {
                badge.setBackgroundResource(R.drawable.level_red_button);
                icon.setImageResource(R.drawable.level_red_button_image);
            }

            name.setText(nameOf(t.tier, t.name));
            // Each row's threshold goes through parse, so a missing or non-numeric value shows as
            // 0.
            target.setText(commas(parse(t.threshold)));
            // Dim every tier but the user's own.
            row.setAlpha(t.tier == myTier ? 1.0f : 0.75f);
            table.addView(row);
        }
    }

    /**
     * Points the single action button at the screen for the level's source:
     *
     *   GIFT_RECEIVED                     → go live
     *   AGENCY_EARNING / AGENCY_WITHDRAW  → work center
     *   RESELLER_PURCHASE                 → diamond seller
     *   anything else                     → recharge
     */
    private void bindAction(String source) {
        int label;
        Class<?> target;
        // A null source is switched as TOPUP, which reaches the default branch. GIFT_SENT and MAX,
        // though they have their own hints and rules, also lead to recharge.
        switch (source == null ? "TOPUP" : source) {
            case "GIFT_RECEIVED":
                label = R.string.my_level_action_go_live;
                target = Go_Live_Activity.class;
                break;
            case "AGENCY_EARNING":
            case "AGENCY_WITHDRAW":
                label = R.string.my_level_action_work_center;
                target = Work_center_Activity.class;
                break;
            case "RESELLER_PURCHASE":
                label = R.string.my_level_action_buy_diamonds;
                target = Work_center_diamond_seller_Activity.class;
                break;
            default:
                label = R.string.top_up_now;
                target = Recharge_from_Reseller_Activity.class;
                break;
        }
        action.setVisibility(View.VISIBLE);
        actionText.setText(label);
        // target is effectively final, so the listener keeps the class chosen at this bind until
        // the next bind replaces it.
        action.setOnClickListener(v -> startActivity(new Intent(this, target)));
    }

    /**
     * The chosen string is used as a format taking the remaining amount as its argument. Null and
     * unknown sources fall back to the top-up hint.
     */
    private static int hintFor(String source) {
        if (source == null) return R.string.my_level_hint_topup;
        switch (source) {
            case "GIFT_SENT":         return R.string.my_level_hint_gift_sent;
            case "MAX":               return R.string.my_level_hint_max_rule;
            case "GIFT_RECEIVED":     return R.string.my_level_hint_gift_received;
            case "AGENCY_EARNING":    return R.string.my_level_hint_agency_earning;
            case "AGENCY_WITHDRAW":   return R.string.my_level_hint_withdraw;
            case "RESELLER_PURCHASE": return R.string.my_level_hint_reseller;
            default:                  return R.string.my_level_hint_topup;
        }
    }

    /** The header names the column the ladder advances on, so it changes with the activity. */
    private static int headerFor(String source) {
        if (source == null) return R.string.my_level_col_topup;
        switch (source) {
            case "GIFT_SENT":         return R.string.my_level_col_spent;
            case "MAX":               return R.string.my_level_col_topup_or_spent;
            case "GIFT_RECEIVED":     return R.string.my_level_col_received;
            case "AGENCY_EARNING":    return R.string.my_level_col_earned;
            case "AGENCY_WITHDRAW":   return R.string.my_level_col_withdrawn;
            case "RESELLER_PURCHASE": return R.string.my_level_col_purchased;
            default:                  return R.string.my_level_col_topup;
        }
    }

    /**
     * Uses the same source keys and fallback as hintFor and headerFor, so the rule text always
     * matches the hint and column header.
     */
    private static int ruleFor(String source) {
        if (source == null) return R.string.my_level_rule_topup;
        switch (source) {
            case "GIFT_SENT":         return R.string.my_level_rule_gift_sent;
            case "MAX":               return R.string.my_level_rule_max;
            case "GIFT_RECEIVED":     return R.string.my_level_rule_gift_received;
            case "AGENCY_EARNING":    return R.string.my_level_rule_agency_earning;
            case "AGENCY_WITHDRAW":   return R.string.my_level_rule_withdraw;
            case "RESELLER_PURCHASE": return R.string.my_level_rule_reseller;
            default:                  return R.string.my_level_rule_topup;
        }
    }

    /**
     * The ladder always starts at level 0; if the server omitted that tier, one
     * with threshold 0 is added.
     */
    private static List<ApiModels.LevelTier> withLevelZero(List<ApiModels.LevelTier> tiers) {
        // The last level-0 tier in the list wins, null entries and negative tiers are dropped, and
        // positive tiers keep the server's order and any duplicates. Nothing is sorted here.
        List<ApiModels.LevelTier> out = new ArrayList<>();
        ApiModels.LevelTier zero = null;
        if (tiers != null) {
            for (ApiModels.LevelTier t : tiers) if (t != null && t.tier == 0) zero = t;
        }
        if (zero == null) {
            // The synthesized tier has no name, so nameOf shows it as "Lv 0".
            zero = new ApiModels.LevelTier();
            zero.tier = 0;
            zero.name = null;
            zero.threshold = "0";
        }
        out.add(zero);
        if (tiers != null) {
            for (ApiModels.LevelTier t : tiers) if (t != null && t.tier > 0) out.add(t);
        }
        return out;
    }

    private static long thresholdOf(List<ApiModels.LevelTier> ladder, int tier) {
        // The first rung with that tier number supplies the threshold. A tier not on the ladder
        // counts as 0.
        for (ApiModels.LevelTier t : ladder) if (t.tier == tier) return parse(t.threshold);
        return 0;
    }

    /** The tier's name, or "Lv N" when it has none. */
    private static String nameOf(int tier, String name) {
        // Names are trimmed, and a blank name counts as missing.
        return name == null || name.trim().isEmpty() ? "Lv " + tier : name.trim();
    }

    private static long parse(String number) {
        if (number == null) return 0;
        // Surrounding whitespace is ignored, but decimals, grouping commas or out-of-range values
        // all become 0.
        try { return Long.parseLong(number.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static String commas(long n) {
        // The US locale fixes the grouping regardless of the device, e.g. 1234567 becomes
        // "1,234,567".
        return NumberFormat.getIntegerInstance(Locale.US).format(n);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
