package com.calbetro.zagolive.call;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.decoration.BadgeView;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.CallModels;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * One tile of a call — a video frame with an avatar, badge, name and mic-off tag.
 * Can be shown big or small.
 */
public class CallFace extends FrameLayout {

    private final FrameLayout videoBox;
    private final View        overlay;    // camera-off scrim
    private final View        avatarBox;
    private final CircleImageView avatar;
    private final View        badgeBox;
    private final BadgeView   badge;
    private final TextView    name;
    private final View        tag;        // name + mic-off
    private final ImageView   mic;

    /**
     * -1 means no uid is bound; release() restores it.
     */
    private int uid        = -1;
    private boolean big;
    /**
     * The tag starts at the top, so setTagAtTop(true) on a fresh face is a no-op. placeTag first
     * runs from setBig, setTopInset or setTagAtTop.
     */
    private boolean tagAtTop = true;
    private int topInset;       // px between the face's top and the tag

    public CallFace(Context context) { this(context, null); }

    public CallFace(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_call_face, this, true);
        videoBox  = findViewById(R.id.faceVideoId);
        overlay   = findViewById(R.id.faceOverlayId);
        avatarBox = findViewById(R.id.faceAvatarBoxId);
        avatar    = findViewById(R.id.faceAvatarId);
        badgeBox  = findViewById(R.id.faceBadgeBoxId);
        badge     = findViewById(R.id.faceBadgeId);
        name      = findViewById(R.id.faceNameId);
        mic       = findViewById(R.id.faceMicId);
        tag       = findViewById(R.id.faceTagId);
    }

    /** Frame the video surface goes into. */
    public ViewGroup videoContainer() { return videoBox; }

    public int uid() { return uid; }
    public void setUid(int v) { uid = v; }

    /**
     * A null face leaves the previous content as it was. The badge is copied into a Decoration for
     * BadgeView, and is reset when absent so a reused tile drops the old one.
     */
    public void bind(CallModels.Face who) {
        if (who == null) return;
        name.setText(who.name == null ? "" : who.name);
        Glide.with(this).load(who.avatarUrl)
                .placeholder(R.drawable.sample_profile_img).error(R.drawable.sample_profile_img)
                .into(avatar);
        boolean has = who.badge != null;
        badgeBox.setVisibility(has ? VISIBLE : GONE);
        if (has) {
            ApiModels.Decoration d = new ApiModels.Decoration();
            d.imageUrl     = who.badge.imageUrl;
            d.animationUrl = who.badge.animationUrl;
            d.assetType    = who.badge.assetType;
            badge.show(d);
        } else {
            badge.reset();
        }
    }

    /** Camera on → scrim hidden and badge reset. Camera off → scrim shown. */
    public void setCameraOn(boolean on) {
        // Turning the camera off again does not bring the badge back; only bind() shows it.
        overlay.setVisibility(on ? GONE : VISIBLE);
        if (on) badge.reset();
    }

    public void setMuted(boolean muted) { mic.setVisibility(muted ? VISIBLE : GONE); }

    /** Top margin of the tag when it sits at the top of a big face. */
    public void setTopInset(int px) {
        // Skips the relayout when nothing changed.
        if (topInset == px) return;
        topInset = px;
        placeTag();
    }

    /** Whether the tag (name + mic-off) of a big face sits at the top edge or in the middle. */
    public void setTagAtTop(boolean top) {
        if (tagAtTop == top) return;
        tagAtTop = top;
        placeTag();
    }

    /**
     * Each branch writes all three margins, so a value left by the previous placement never
     * carries over.
     */
    private void placeTag() {
        float d = getResources().getDisplayMetrics().density;
        LayoutParams lp = (LayoutParams) tag.getLayoutParams();
        if (big && tagAtTop) {
            lp.gravity    = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            lp.topMargin  = topInset;
            lp.leftMargin = 0;
            lp.bottomMargin = 0;
        } else if (big) {
            lp.gravity    = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            // At density 3 this is 186px.
            lp.topMargin  = (int) (62 * d);   // middle avatar: just below the circle, scaling with size
            lp.leftMargin = 0;
            lp.bottomMargin = 0;
        } else {
            lp.gravity    = Gravity.START | Gravity.BOTTOM;
            lp.topMargin  = 0;
            lp.leftMargin = (int) (6 * d);
            lp.bottomMargin = (int) (6 * d);
        }
        tag.setLayoutParams(lp);
    }

    public void setBig(boolean big) {
        this.big = big;
        float d = getResources().getDisplayMetrics().density;
        // The avatar is 96dp when big and 54dp when small, which is 192px or 108px at density 2.
        int dp = (int) ((big ? 96 : 54) * d);
        int bp = (int) ((big ? 32 : 18) * d);
        resize(avatar,    dp);
        resize(badgeBox,  bp);
        // Pull the badge over the avatar's top-start corner, leaving a small part
        // (3/82 of the avatar size, at least 1px) of the badge outside it.
        int peek = Math.max(1, Math.round(dp * 3f / 82f));
        int pull = -(bp - peek);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) badgeBox.getLayoutParams();
        // Only the start margin is compared, because the top margin is always set to the same
        // value alongside it.
        if (lp.getMarginStart() != pull) {
            lp.setMarginStart(pull);
            lp.topMargin = pull;
            badgeBox.setLayoutParams(lp);
        }
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, big ? 12f : 9f);
        mic.getLayoutParams().width  = (int) ((big ? 14 : 10) * d);
        mic.getLayoutParams().height = (int) ((big ? 14 : 10) * d);
        avatarBox.requestLayout();
        // Must run after big is assigned, since placeTag reads it.
        placeTag();   // re-run the middle distance for this size
    }

    private static void resize(View v, int px) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Only the width is compared, because width and height are always set together.
        if (lp.width == px) return;
        lp.width = lp.height = px;
        v.setLayoutParams(lp);
    }

    /**
     * Clears the video surface, badge and uid. The name and avatar stay as they are.
     */
    public void release() {
        videoBox.removeAllViews();
        badge.reset();
        uid = -1;
    }
}
