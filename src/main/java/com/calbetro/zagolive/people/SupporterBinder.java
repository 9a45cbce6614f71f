package com.calbetro.zagolive.people;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.Public_Profile_Activity;
import com.calbetro.zagolive.decoration.BadgeView;
import com.calbetro.zagolive.decoration.DecorationView;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;

/**
 * Shared binder for one row of a top-supporter strip: avatar, frame, badge,
 * name, level, diamonds and rank.
 */
public final class SupporterBinder {

    private SupporterBinder() {}

    /**
     * Views other than the rank text are required to exist in the row; a row that has been through
     * clear() is made visible again here.
     */
    public static void bind(View root, ApiModels.SupporterRow s) {
        ImageView avatar        = root.findViewById(R.id.spAvatarId);
        DecorationView frame    = root.findViewById(R.id.spFrameId);
        View badgeBox           = root.findViewById(R.id.spBadgeBoxId);
        BadgeView badge         = root.findViewById(R.id.spBadgeId);
        TextView name           = root.findViewById(R.id.spNameId);
        // Level block: the pill appears only when the user has a tier above
        // zero; unleveled users stay hidden. Colour comes from the backend.
        View levelArea          = root.findViewById(R.id.spLevelAreaId);
        TextView levelText      = root.findViewById(R.id.spLevelTextId);
        TextView diam           = root.findViewById(R.id.spDiamondsId);
        TextView rankText       = root.findViewById(R.id.spRankId);

        // clear() leaves the row INVISIBLE, so a reused row must be shown again before it is
        // filled.
        root.setVisibility(View.VISIBLE);

        if (rankText != null) rankText.setText(String.valueOf(s.rank));
        // A null or empty name shows "User" instead.
        name.setText(s.name != null && !s.name.isEmpty() ? s.name : "User");
        diam.setText(Numbers.compact(s.diamonds));

        // Avatar with placeholder / error fallback.
        Glide.with(avatar).load(s.avatarUrl)
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img)
                .into(avatar);

        frame.show(s.frame);
        badge.show(s.badge);
        // The badge container is hidden when there is no badge, so an empty box takes no space.
        badgeBox.setVisibility(s.badge == null ? View.GONE : View.VISIBLE);

        // Level pill; no level → hidden.
        showLevel(levelArea, levelText, s.level);

        // Row tap → open that supporter's public profile.
        root.setOnClickListener(v -> {
            // Rows without an id still take the tap but open nothing.
            if (s.id != null && !s.id.isEmpty()) {
                Public_Profile_Activity.open(v.getContext(), s.id);
            }
        });
    }

    /** Show the rounded level pill (name + optional tier colour), or hide it
     *  entirely when the user has no level. */
    private static void showLevel(View area, TextView text, ApiModels.Level lv) {
        if (lv == null || lv.tier <= 0) {
            area.setVisibility(View.GONE);
            return;
        }
        area.setVisibility(View.VISIBLE);
        // Without a level name, the tier is shown instead, e.g. tier 7 gives "Lv 7".
        text.setText(lv.name != null && !lv.name.isEmpty() ? lv.name : "Lv " + lv.tier);
        ColorStateList tint = null;
        if (lv.color != null && !lv.color.trim().isEmpty()) {
            try {
                tint = ColorStateList.valueOf(
                        Color.parseColor(lv.color.trim()));
            } catch (IllegalArgumentException ignored) { /* invalid colour → no tint */ }
        }
        // This also runs with a null tint when the colour is missing or unparseable, so a tint
        // left from an earlier bind is cleared.
        area.setBackgroundTintList(tint);
    }

    /** Reset a row to its empty rest state. */
    public static void clear(View root) {
        DecorationView frame = root.findViewById(R.id.spFrameId);
        BadgeView badge      = root.findViewById(R.id.spBadgeId);
        frame.reset();
        badge.reset();
        // Without this, an empty row could still open the last supporter's profile.
        root.setOnClickListener(null);
        // INVISIBLE rather than GONE keeps the row's space in the strip.
        root.setVisibility(View.INVISIBLE);
    }
}
