/*
 * A FrameLayout that inflates a fixed layout showing an SVIP badge and nine privilege cards, with
 * a shimmer placeholder while data loads. Callers call setLoading(true) while fetching, then
 * bindData, which loads the badge, shows only the cards whose status is 1 and ends the loading
 * state. Tapping a card asks the hosting Voice_room_Activity to open its privileges sheet at that
 * card's index or, when no such activity wraps the context, starts SVIP_Previlege with the index
 * as an extra.
 */
package com.calbetro.zagolive.custom;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.SVIP_Previlege;
import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.model.SvipTierModel;
import com.calbetro.zagolive.utils.SVGAManager;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.opensource.svgaplayer.SVGAImageView;

/**
 * Reusable SVIP tier detail view component.
 * Shows SVIP badge + 9 privilege cards with shimmer loading.
 * Clicking a card shows the privileges bottom sheet in the voice room,
 * or opens the SVIP_Previlege activity at the selected privilege.
 *
 * Usage:
 *   SvipDetailView svipView = new SvipDetailView(context);
 *   svipView.setLoading(true);
 *   svipView.bindData(svipTierModel);
 */
public class SvipDetailView extends FrameLayout {

    // Card container LinearLayouts
    private LinearLayout welcomeContainer, medalContainer, specialIconContainer,
            frameContainer, profilePageContainer, mountsContainer,
            badgeContainer, decorContainer, roomFrameContainer;

    // ImageViews for each card icon
    private ImageView welcomeImg, medalImg, specialIconImg, frameImg, profilePageImg;
    private ImageView mountsImg, badgeImg, decorImg, roomFrameImg;
    private ImageView svipBadge;
    private SVGAImageView svipBadgeSvga;

    /**
     * The shimmer and contentLayout are shown alternately by setLoading, so only one of them is
     * visible at a time.
     */
    private ShimmerFrameLayout shimmer;
    private View contentLayout;

    private SvipTierModel currentTier;

    /**
     * All three constructors run init, so inflation and click wiring happen whether the view is
     * built in code or from XML.
     */
    public SvipDetailView(Context context) {
        super(context);
        init(context);
    }

    public SvipDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SvipDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot is true, so the inflated views become children of this FrameLayout and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_svip_tier_detail, this, true);

        shimmer = findViewById(R.id.detailShimmerId);
        contentLayout = findViewById(R.id.detailContentId);
        svipBadge = findViewById(R.id.svipBadgeId);
        svipBadgeSvga = findViewById(R.id.svipBadgeSvgaId);

        // Card containers
        welcomeContainer = findViewById(R.id.SpecialRoomWelcomeId);
        medalContainer = findViewById(R.id.specialMedalId);
        specialIconContainer = findViewById(R.id.specialIconId);
        frameContainer = findViewById(R.id.exclusiveFrameId);
        profilePageContainer = findViewById(R.id.profilePageId);
        mountsContainer = findViewById(R.id.exclusiveMountsId);
        badgeContainer = findViewById(R.id.specialBadgeId);
        decorContainer = findViewById(R.id.personalDecorationId);
        roomFrameContainer = findViewById(R.id.roomFrameId);

        // Card icons
        welcomeImg = findViewById(R.id.welcomeImgId);
        medalImg = findViewById(R.id.medalImgId);
        specialIconImg = findViewById(R.id.specialIconImgId);
        frameImg = findViewById(R.id.frameImgId);
        profilePageImg = findViewById(R.id.profilePageImgId);
        mountsImg = findViewById(R.id.mountsImgId);
        badgeImg = findViewById(R.id.badgeImgId);
        decorImg = findViewById(R.id.decorImgId);
        roomFrameImg = findViewById(R.id.roomFrameImgId);

        // Click handlers — open the selected privilege
        welcomeContainer.setOnClickListener(v -> handlePrivilegeClick("Special Room Welcome", 0));
        // Each card passes a fixed index from 0 to 8 in card order, and that index is the only
        // value forwarded to either target.
        medalContainer.setOnClickListener(v -> handlePrivilegeClick("Special Medal", 1));
        specialIconContainer.setOnClickListener(v -> handlePrivilegeClick("Special Icon", 2));
        frameContainer.setOnClickListener(v -> handlePrivilegeClick("Exclusive Frame", 3));
        profilePageContainer.setOnClickListener(v -> handlePrivilegeClick("Special Profile Page", 4));
        mountsContainer.setOnClickListener(v -> handlePrivilegeClick("Exclusive Vehicle", 5));
        badgeContainer.setOnClickListener(v -> handlePrivilegeClick("Exclusive Badge", 6));
        decorContainer.setOnClickListener(v -> handlePrivilegeClick("Personal Decoration", 7));
        roomFrameContainer.setOnClickListener(v -> handlePrivilegeClick("Room Frame", 8));
    }

    /**
     * Picks the target by searching the context chain for a voice room activity, falling back to a
     * new activity when none is found.
     */
    private void handlePrivilegeClick(String privilegeName, int privilegeIndex) {
        // Try to show the BottomSheet over VoiceRoom
        Voice_room_Activity voiceRoom = findVoiceRoomActivity(getContext());
        if (voiceRoom != null) {
            voiceRoom.showSvipPrivilegesBottomSheet(privilegeIndex);
        } else {
            // Fallback for non-voiceroom context
            Context context = getContext();
            Intent intent = new Intent(context, SVIP_Previlege.class);
            // The receiving activity reads the index under the key selected_privilege_index.
            intent.putExtra("selected_privilege_index", privilegeIndex);
            context.startActivity(intent);
        }
    }

    /**
     * Peels ContextWrapper layers, such as a theme wrapper around the activity, until it reaches
     * Voice_room_Activity. It returns null once it reaches a context that is not a wrapper.
     */
    private Voice_room_Activity findVoiceRoomActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Voice_room_Activity) {
                return (Voice_room_Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Show or hide the shimmer loading state.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            // Content is hidden before the shimmer appears and starts animating, so stale cards
            // never show beneath the placeholder.
            contentLayout.setVisibility(GONE);
            shimmer.setVisibility(VISIBLE);
            shimmer.startShimmer();
        } else {
            // The shimmer is stopped before it is hidden, so its animation does not keep running
            // while invisible.
            shimmer.stopShimmer();
            shimmer.setVisibility(GONE);
            contentLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Bind SVIP tier data to the view.
     * Shows cards where status = 1, hides all others.
     */
    public void bindData(SvipTierModel tier) {
        // A null tier leaves the view untouched, including any shimmer still running from
        // setLoading(true).
        if (tier == null) return;
        this.currentTier = tier;

        // loadLevelIcon resolves relative image paths against this base URL.
        String baseUrl = ApiClient.SITE_URL;

        // Load SVIP badge icon
        loadLevelIcon(svipBadge, svipBadgeSvga, tier.getLevelIconGiftImage(), baseUrl, R.drawable.svip_header_image);

        // Show/hide cards based on status (1 = visible, otherwise hidden)
        welcomeContainer.setVisibility(tier.getWelcomeMessageStatus() == 1 ? VISIBLE : GONE);
        // Each status is compared with exactly 1; 0 or any other value hides the card with GONE,
        // which also removes its space from the layout.
        medalContainer.setVisibility(tier.getSpecialMedalStatus() == 1 ? VISIBLE : GONE);
        specialIconContainer.setVisibility(tier.getSpecialIconStatus() == 1 ? VISIBLE : GONE);
        frameContainer.setVisibility(tier.getExclusiveFrameStatus() == 1 ? VISIBLE : GONE);
        profilePageContainer.setVisibility(tier.getSpecialProfilePageStatus() == 1 ? VISIBLE : GONE);
        mountsContainer.setVisibility(tier.getExclusiveMountsStatus() == 1 ? VISIBLE : GONE);
        badgeContainer.setVisibility(tier.getExclusiveBadgeStatus() == 1 ? VISIBLE : GONE);
        decorContainer.setVisibility(tier.getPersonalDecorationStatus() == 1 ? VISIBLE : GONE);
        roomFrameContainer.setVisibility(tier.getRoomFrameStatus() == 1 ? VISIBLE : GONE);

        // Loading ends even when the tier hides every card, leaving only the badge visible in the
        // content area.
        setLoading(false);
    }

    /**
     * Load a level icon: supports static images and .svga (animated via SVGAImageView).
     */
    private void loadLevelIcon(ImageView imageView, SVGAImageView svgaImageView,
                                String imagePath, String baseUrl, int placeholderRes) {
        // A null or empty path shows the static placeholder and hides the SVGA view.
        if (imagePath == null || imagePath.isEmpty()) {
            imageView.setVisibility(VISIBLE);
            svgaImageView.setVisibility(GONE);
            imageView.setImageResource(placeholderRes);
            return;
        }

        // Paths beginning with http, including https, are used unchanged; any other path gets the
        // base URL plus uploads/, so a.png becomes SITE_URL + "uploads/a.png".
        String fullUrl = imagePath.startsWith("http") ? imagePath : baseUrl + "uploads/" + imagePath;
        // The extension check is case-insensitive and reads the raw path, so a.SVGA also plays as
        // an animation.
        boolean isSvga = imagePath.toLowerCase().endsWith(".svga");

        if (isSvga) {
            // Each branch leaves exactly one of the two views visible, so switching between a
            // static and an animated badge hides the other.
            imageView.setVisibility(GONE);
            svgaImageView.setVisibility(VISIBLE);
            SVGAManager.getInstance(getContext()).playAnimation(fullUrl, svgaImageView,
                    null, true, false,null);
        } else {
            imageView.setVisibility(VISIBLE);
            svgaImageView.setVisibility(GONE);
            // The placeholder shows while the image loads and stays if the load fails.
            Glide.with(getContext())
                    .load(fullUrl)
                    .placeholder(placeholderRes)
                    .error(placeholderRes)
                    .into(imageView);
        }
    }

}
