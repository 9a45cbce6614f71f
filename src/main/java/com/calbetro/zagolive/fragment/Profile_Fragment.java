/*
 * Builds the signed-in user's own profile screen. It inflates the layout, binds the header views
 * and wires rows to other screens, then fetches the user's profile through UserRepository. The
 * returned MeResponse is spread across helper methods, each filling one part: gender and age,
 * level, role badge, center row, monitor panel, frame, wallet and counts. The profile is fetched
 * when the view is created and again on every onResume, and the role and seller flag stored by
 * showCenter decide what openCenter does later. View fields are nulled in onDestroyView, so late
 * callbacks check isAdded() and helpers null-check their views. Logout goes from a confirm dialog
 * to AuthRepository and then to a fresh task that starts at the login screen.
 */
package com.calbetro.zagolive.fragment;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.Edit_Profile_Activity;
import com.calbetro.zagolive.activity.Feedback_Activity;
import com.calbetro.zagolive.activity.History_Activity;
import com.calbetro.zagolive.activity.Host_Requiest_Activity;
import com.calbetro.zagolive.activity.Invitation_Bonus_Activity;
import com.calbetro.zagolive.activity.Item_Store_Activity;
import com.calbetro.zagolive.activity.Live_Entry_Animation_Activity;
import com.calbetro.zagolive.activity.Login_Activity;
import com.calbetro.zagolive.activity.MonitorPanelActivity;
import com.calbetro.zagolive.activity.My_Agency_Activity;
import com.calbetro.zagolive.activity.My_Bag_Activity;
import com.calbetro.zagolive.activity.My_Data_Activity;
import com.calbetro.zagolive.activity.My_Level_Activity;
import com.calbetro.zagolive.activity.My_Reward_Activity;
import com.calbetro.zagolive.activity.My_Task_Activity;
import com.calbetro.zagolive.activity.My_Wallet_Activity;
import com.calbetro.zagolive.activity.PeopleActivity;
import com.calbetro.zagolive.activity.Settings_Activity;
import com.calbetro.zagolive.activity.WebView_Activity;
import com.calbetro.zagolive.activity.Withdraw_Activity;
import com.calbetro.zagolive.activity.diamond_seller.Diamond_Activity;
import com.calbetro.zagolive.activity.work_center.Agency_center_Activity;
import com.calbetro.zagolive.activity.work_center.Work_center_Activity;
import com.calbetro.zagolive.activity.work_center.Work_center_diamond_seller_Activity;
import com.calbetro.zagolive.decoration.BadgeView;
import com.calbetro.zagolive.decoration.DecorationView;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.AppLinkManager;
import com.calbetro.zagolive.network.AuthRepository;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.AppShare;
import com.calbetro.zagolive.utils.BirthdayPicker;
import com.calbetro.zagolive.utils.MonitorPowers;
import com.calbetro.zagolive.utils.Numbers;
import com.calbetro.zagolive.view.SettingsRow;
import com.calbetro.zagolive.widget.LoopingVideoView;
import com.bumptech.glide.Glide;

public class Profile_Fragment extends Fragment {

    private static final int PROFILE_VIDEO = R.raw.wolf_profile_video;

    // header
    private TextView userProfileName, userID, userProfileEmail, onlineText, userLocation;
    /**
     * Header views are looked up in bindHeaderViews and any of them can be null when the layout
     * lacks that id, so each use is guarded.
     */
    private ImageView userProfileImg, verifiedBadge, userIDCopy, genderIcon, levelIcon, onlineDot, roleIcon;
    private DecorationView profileFrame;
    private View profileBadgeBox;
    private BadgeView profileBadge;
    /**
     * hostRequestRow and workCenterRow get their visibility in bindProfile, and centerRow gets its
     * visibility in showCenter; levelPill is the tinted fallback that showLevelIcon uses when the
     * level has no icon.
     */
    private View hostRequestRow, workCenterRow, centerRow, levelPill;
    private TextView levelPillText;
    private TextView ageText;

    /**
     * Activity context, set in initMethod through requireActivity.
     */
    Context context;
    /**
     * Of these rows, shareApp and entryAnimation get listeners in bindHeaderViews without a null
     * check, so the layout has to contain them.
     */
    SettingsRow blockList, entryAnimation, history, hostRequest, myAccount, privacyPolicy,
            rechargeReseller, shareApp, support, termsCondition, withdraw, workCenter;
    /**
     * Shown only when the profile's monitor info reports any power; its click listener is set in
     * showMonitor.
     */
    private SettingsRow monitorPanel;
    private Dialog logoutCustomDialog;
    /**
     * Role as last stored by showCenter. Until a profile has been bound it stays "USER", so
     * openCenter matches no case and does nothing.
     */
    private String myRole = "USER";
    /**
     * Copied from the account in showCenter; openCenter checks it before any seller center can
     * open.
     */
    private boolean sellerVerified;
    /**
     * Kept so that a second tap while the dialog is showing does not stack another one; it is
     * dismissed and cleared in onDestroyView.
     */
    private Dialog sellerDialog;
    private RelativeLayout logout;
    private TextView myDiamonds, myStars, totalFriends, totalFollowing, totalFollowers, totalVisitors, myLevel;

    private AuthRepository authRepository;
    private UserRepository userRepository;

    /**
     * Set in bindProfile; copyUserId does nothing while this is null or empty, for example before
     * the first load.
     */
    private String userIdValue; // shown/copied id: shortId, fallback full
    /**
     * openPeople refuses to open while this is null or empty.
     */
    private String myPublicId; // full account id for People screen
    private ImageView editProfile;
    private LinearLayout diamond, totalStar;

    public Profile_Fragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_profile_, container, false);
        // initMethod has to run first, since clickListenerMethod dereferences editProfile, diamond
        // and logout, which are found there.
        initMethod(view);
        clickListenerMethod(view);
        return view;
    }

    private void initMethod(View view) {
        context = requireActivity();
        // The video is set up before anything else, and its playback follows the view lifecycle
        // through an observer (see setupBgVideo).
        setupBgVideo(view);
        // bindHeaderViews creates the repositories, so it must run before loadProfile, which uses
        // userRepository.
        bindHeaderViews(view);
        editProfile = view.findViewById(R.id.editProfileId);
        diamond = view.findViewById(R.id.diamondId);
        logout = view.findViewById(R.id.logoutId);
        totalStar = view.findViewById(R.id.totalStarId);
        // First fetch; onResume fetches again each time the fragment comes back to the front.
        loadProfile();
    }

    private void clickListenerMethod(View view) {
        // The star box is optional in the layout, so its listener is set only when the view
        // exists.
        if (totalStar != null) {
            totalStar.setOnClickListener(v ->
                    startActivity(new Intent(getActivity(), My_Agency_Activity.class)));
        }

        // editProfile, diamond and logout are set without null checks, unlike the rows wired
        // through bind, so these ids must exist in the layout.
        editProfile.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), Edit_Profile_Activity.class);
            startActivity(intent);
        });
        diamond.setOnClickListener(v ->
                startActivity(new Intent(getActivity(), Diamond_Activity.class))
        );
        // Each bind call skips its row silently if the id is not in this layout.
        bind(view, R.id.itemStoreId, v -> startActivity(new Intent(getActivity(), Item_Store_Activity.class)));
        bind(view, R.id.myBagId, v -> startActivity(new Intent(getActivity(), My_Bag_Activity.class)));
        bind(view, R.id.myWalletId, v -> startActivity(new Intent(getActivity(), My_Wallet_Activity.class)));
        bind(view, R.id.withdrawId, v -> {
            // Withdraw is gated by the remote "withdraw" feature flag: with the flag off,
            // comingSoon shows a toast and returns true, so the launch below is skipped.
            if (comingSoon("withdraw")) return;
            startActivity(new Intent(getActivity(), Withdraw_Activity.class));
        });
        bind(view, R.id.historyId, v -> startActivity(new Intent(getActivity(), History_Activity.class)));
        bind(view, R.id.myLevelId,   v -> My_Level_Activity.open(requireContext()));
        bind(view, R.id.myTaskId, v -> startActivity(new Intent(getActivity(), My_Task_Activity.class)));
        bind(view, R.id.rewardId, v -> startActivity(new Intent(getActivity(), My_Reward_Activity.class)));
        bind(view, R.id.myDataId, v -> startActivity(new Intent(getActivity(), My_Data_Activity.class)));
        // hostCenterId is the same view as centerRow; both listeners call openCenter, and this
        // one, set later, replaces the one from bindHeaderViews.
        bind(view, R.id.hostCenterId, v -> openCenter());
        bind(view, R.id.inviteFriendId,
                v -> Invitation_Bonus_Activity.open(requireContext()));
        bind(view, R.id.settingsId, v -> startActivity(new Intent(getActivity(), Settings_Activity.class)));
        bind(view, R.id.helpId, v -> startActivity(new Intent(getActivity(), Feedback_Activity.class)));
        // The button only opens the confirm dialog; the actual logout starts from the dialog's
        // confirm button.
        logout.setOnClickListener(v -> confirmLogout());
    }

    /** Sets the click listener if the row is on this screen — a missing one must not crash. */
    private static void bind(View root, int id, View.OnClickListener l) {
        View v = root.findViewById(id);
        if (v != null) v.setOnClickListener(l);
    }

    /** Returns true (and tells the user) if the feature is switched off. */
    private boolean comingSoon(String feature) {
        // When the flag is on, this returns false right away and no toast is shown.
        if (AppConfigManager.get(requireContext()).isFeatureOn(feature)) return false;
        Toast.makeText(requireContext(), R.string.coming_soon, Toast.LENGTH_SHORT).show();
        return true;
    }

    private void bindHeaderViews(View view) {
        // Repositories are created here with the fragment context: userRepository serves
        // loadProfile and askBirthday, and authRepository serves doLogout.
        authRepository = new AuthRepository(requireContext());
        userRepository = new UserRepository(requireContext());

        userProfileName = view.findViewById(R.id.userProfileNameTV);
        userID          = view.findViewById(R.id.userIDTVId);
        userIDCopy      = view.findViewById(R.id.userIDCopyId);
        userProfileImg  = view.findViewById(R.id.userProfileImgId);
        profileFrame    = view.findViewById(R.id.userProfileFrameId);
        profileBadgeBox = view.findViewById(R.id.userProfileBadgeBoxId);
        profileBadge    = view.findViewById(R.id.userProfileBadgeId);
        verifiedBadge   = view.findViewById(R.id.userBadgeId);
        onlineDot       = view.findViewById(R.id.onlineCircleIcon);
        onlineText      = view.findViewById(R.id.onelineTextStatus);
        userLocation    = view.findViewById(R.id.userLocationId);
        genderIcon      = view.findViewById(R.id.genderIcon);
        levelIcon       = view.findViewById(R.id.userLevelIconId);
        roleIcon        = view.findViewById(R.id.userRoleId);
        // Whether this row is visible is decided later, in bindProfile, from the role and the
        // "hostCenter" flag.
        hostRequestRow  = view.findViewById(R.id.hostRequestId);
        if (hostRequestRow != null)
            hostRequestRow.setOnClickListener(v -> startActivity(new Intent(getActivity(), Host_Requiest_Activity.class)));
        // bindProfile hides this row whenever a profile with account data is bound.
        workCenterRow   = view.findViewById(R.id.workCenterId);
        if (workCenterRow != null)
            workCenterRow.setOnClickListener(v -> startActivity(new Intent(getActivity(), Work_center_Activity.class)));
        // No listener here; showMonitor sets one only when it shows the row, because the click
        // needs the monitor info.
        monitorPanel    = view.findViewById(R.id.monitorPanelId);
        shareApp        = view.findViewById(R.id.shareAppId);
        shareApp.setOnClickListener(v -> AppShare.share(requireActivity()));
        entryAnimation  = view.findViewById(R.id.entryAnimationId);
        entryAnimation.setOnClickListener(v -> startActivity(new Intent(getActivity(), Live_Entry_Animation_Activity.class)));

        // The icon and label of this row are filled in per role by showCenter.
        centerRow = view.findViewById(R.id.hostCenterId);
        if (centerRow != null) centerRow.setOnClickListener(v -> openCenter());
        levelPill   = view.findViewById(R.id.userLevelPillId);
        levelPillText = view.findViewById(R.id.userLevelPillTVId);
        // tap the icon or the pill to open level details
        if (levelIcon != null) levelIcon.setOnClickListener(v -> My_Level_Activity.open(requireContext()));
        if (levelPill != null) levelPill.setOnClickListener(v -> My_Level_Activity.open(requireContext()));

        // The parent of ageText serves as the tappable age box in showGender.
        ageText         = view.findViewById(R.id.ageTV);
        myDiamonds      = view.findViewById(R.id.myDiamondTVId);
        myStars         = view.findViewById(R.id.myStartTVId);
        totalFriends    = view.findViewById(R.id.userTotalFriendsTVId);
        totalFollowing  = view.findViewById(R.id.userTotalFollowingTVId);
        totalFollowers  = view.findViewById(R.id.userTotalFollowersTVId);
        totalVisitors   = view.findViewById(R.id.userTotalVisitorTVId);

        if (userIDCopy != null) userIDCopy.setOnClickListener(v -> copyUserId());
        // Each stat box opens PeopleActivity on its own tab, and only after the profile has
        // supplied myPublicId.
        onBox(view, R.id.profileFriendsBoxId, PeopleActivity.TAB_FRIENDS);
        onBox(view, R.id.profileFollowersBoxId, PeopleActivity.TAB_FOLLOWERS);
        onBox(view, R.id.profileFollowingBoxId, PeopleActivity.TAB_FOLLOWING);
        onBox(view, R.id.profileVisitorBoxId, PeopleActivity.TAB_VISITORS);
    }

    private void onBox(View root, int id, int tab) {
        // A box missing from the layout is skipped; the tab value is captured per box in its
        // listener.
        View box = root.findViewById(id);
        if (box != null) box.setOnClickListener(v -> openPeople(tab));
    }



    private void showOnline(boolean online) {
        // Called with true after a successful bind and with false in the error path when nothing
        // is cached.
        if (onlineDot != null) onlineDot.setImageResource(
                online ? R.drawable.green_round_image : R.drawable.gray_round_image);
        if (onlineText != null) onlineText.setText(online ? R.string.online : R.string.offline);
    }

    /** Shows the gender icon and the age; a missing birthday can be entered by tapping the age. */
    private void showGender(ApiModels.MeResponse data) {
        // Without a profile section the icon and age keep whatever they showed before.
        if (data.profile == null) return;
        String g = data.profile.gender;
        // Calling equalsIgnoreCase on the constant makes a null gender give false for both checks,
        // which hides the icon.
        boolean male = "MALE".equalsIgnoreCase(g);
        boolean female = "FEMALE".equalsIgnoreCase(g);
        if (genderIcon != null) {
            genderIcon.setVisibility(male || female ? View.VISIBLE : View.GONE);
            // The icon is turned 180 degrees for male and left at 0 otherwise.
            genderIcon.setRotation(male ? 180 : 0);
        }
        // age pill -> "?" when DOB missing; tap to enter birthday
        if (ageText != null) {
            int age = Numbers.ageFrom(data.profile.dateOfBirth);
            // Any age that is not positive is shown as "?".
            ageText.setText(age > 0 ? String.valueOf(age) : "?");
            View box = (View) ageText.getParent();
            if (box != null) {
                // setOnClickListener(null) does not make a view unclickable again, so setClickable
                // runs after it. With a known age the box stops reacting to taps; with "?" a tap
                // opens askBirthday.
                box.setOnClickListener(age > 0 ? null : v -> askBirthday());
                box.setClickable(age <= 0);
            }
        }
    }

    /** Shows the level icon, or falls back to the tinted pill. */
    private void showLevelIcon(ApiModels.MeResponse data) {
        // Both views are needed, because the pill is the fallback for the icon; if either is
        // missing nothing is changed.
        if (levelIcon == null || levelPill == null)
            return;

        ApiModels.Level lv = data.level;
        boolean hasLevel = lv != null && lv.tier > 0; // 0 = no level -> no badge
        // Example: tier 3 with iconUrl "" gives hasLevel true and hasIcon false, so the icon is
        // hidden and the pill shows the level name or "Lv 3".
        String url = hasLevel ? lv.iconUrl : null;
        boolean hasIcon = url != null && !url.isEmpty();

        levelIcon.setVisibility(hasIcon ? View.VISIBLE : View.GONE);
        // clear cancels any pending load, so an old icon cannot arrive after the level has lost
        // its icon.
        if (hasIcon) Glide.with(this).load(url).into(levelIcon);
        else Glide.with(this).clear(levelIcon);

        // The pill appears only for a real level without an icon; with tier 0 both the pill and
        // the icon are hidden.
        levelPill.setVisibility(hasLevel && !hasIcon ? View.VISIBLE : View.GONE);
        if (hasLevel && !hasIcon) {
            levelPillText.setText(lv.name != null && !lv.name.isEmpty() ? lv.name : "Lv " + lv.tier);
            // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
            // IllegalArgumentException for anything it cannot read.
            try {
                if (lv.color != null && !lv.color.isEmpty()) {
                    ViewCompat.setBackgroundTintList(levelPill, ColorStateList.valueOf(Color.parseColor(lv.color)));
                } else {
                    // Reset tint if color is empty
                    ViewCompat.setBackgroundTintList(levelPill, null);
                }
            } catch (IllegalArgumentException e) {
                // If color string is invalid, reset tint to default
                ViewCompat.setBackgroundTintList(levelPill, null);
            }
        }
    }

    private void showRole(ApiModels.MeResponse data) {
        if (roleIcon == null) return;
        // A missing account or role counts as "USER", which reaches the default case below.
        String role = data.account != null && data.account.role != null
                ? data.account.role : "USER";
        int fallback;
        // The switch on the String is case-sensitive, so only the exact upper-case role names get
        // a badge.
        switch (role) {
            case "HOST":     fallback = R.drawable.host_frame; break;
            case "AGENCY":   fallback = R.drawable.agency_frame; break;
            case "DIAMOND_SELLER": fallback = R.drawable.diamond_seller_frame; break;
            // Hiding and clearing here keeps a badge from an earlier role from staying on screen
            // after the role changes.
            default:         roleIcon.setVisibility(View.GONE); Glide.with(this).clear(roleIcon); return;
        }
        roleIcon.setVisibility(View.VISIBLE);
        // A remote badge URL is preferred. The local frame for the role serves as placeholder
        // while loading and as the image on failure; for example, HOST with no URL shows
        // host_frame directly.
        String url = data.roleBadge != null ? data.roleBadge.iconUrl : null;
        if (url != null && !url.isEmpty())
            Glide.with(this).load(url).placeholder(fallback).error(fallback).into(roleIcon);
        else { Glide.with(this).clear(roleIcon); roleIcon.setImageResource(fallback); }
    }

    private void showCenter(ApiModels.MeResponse data) {
        // This returns before myRole and sellerVerified are stored, so without the center row
        // openCenter keeps the default "USER".
        if (centerRow == null) return;
        String role = data.account != null && data.account.role != null
                ? data.account.role : "USER";
        myRole = role;
        sellerVerified = data.account != null && data.account.sellerVerified;
        int icon;
        int label;
        switch (role) {
            case "HOST":           icon = R.drawable.profile_host_center_icon;   label = R.string.host_center; break;
            case "AGENCY":         icon = R.drawable.profile_agency_center_icon; label = R.string.agency_center; break;
            case "DIAMOND_SELLER": icon = R.drawable.profile_seller_center_icon; label = R.string.diamond_seller_center; break;
            // For any other role the row is hidden, but myRole has already been updated above.
            default:               centerRow.setVisibility(View.GONE); return;
        }
        // The row's children are found by the ids itemImgId and itemTextId and are null-checked,
        // so a row without them only changes its visibility.
        android.widget.ImageView img = centerRow.findViewById(R.id.itemImgId);
        TextView txt = centerRow.findViewById(R.id.itemTextId);
        if (img != null) img.setImageResource(icon);
        if (txt != null) txt.setText(label);
        centerRow.setVisibility(View.VISIBLE);
    }

    /** Opens the center for the current role; switched-off centers are "coming soon". */
    private void openCenter() {
        // The toasts and startActivity need an attached fragment.
        if (!isAdded()) return;
        // "USER" and any unlisted role match no case, so a tap does nothing.
        switch (myRole) {
            case "HOST":
                Toast.makeText(requireContext(), R.string.toast_you_are_host, Toast.LENGTH_SHORT).show();
                break;
            case "AGENCY":
                if (!AppConfigManager.get(requireContext()).isFeatureOn("agencyCenter")) {
                    Toast.makeText(requireContext(), R.string.coming_soon, Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(getActivity(), Agency_center_Activity.class));
                }
                break;
            case "DIAMOND_SELLER":
                // Verification is checked before the feature flag, so an unverified seller sees
                // the dialog even while the seller center is switched off.
                if (!sellerVerified) {
                    // gate until verified -> custom dialog with Cancel / Customer Support
                    showSellerNotVerified();
                } else if (!AppConfigManager.get(requireContext()).isFeatureOn("resellerCenter")) {
                    Toast.makeText(requireContext(), R.string.coming_soon, Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(getActivity(), Work_center_diamond_seller_Activity.class));
                }
                break;
        }
    }

    /** "Not verified" dialog with Cancel and a Customer Support action. */
    private void showSellerNotVerified() {
        // An already showing dialog is reused by returning early, so repeated taps open only one.
        if (sellerDialog != null && sellerDialog.isShowing()) return;
        sellerDialog = new Dialog(requireContext());
        sellerDialog.setContentView(R.layout.dialog_seller_not_verified);
        if (sellerDialog.getWindow() != null) {
            sellerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            sellerDialog.getWindow().setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Both buttons are dereferenced directly, so dialog_seller_not_verified has to contain
        // these ids.
        sellerDialog.findViewById(R.id.sellerDialogCancelId)
                .setOnClickListener(v -> sellerDialog.dismiss());
        // Dismissing before opening support means the dialog is gone whichever screen opens next.
        sellerDialog.findViewById(R.id.sellerDialogSupportId)
                .setOnClickListener(v -> {
                    sellerDialog.dismiss();
                    openCustomerSupport();
                });
        sellerDialog.show();
    }

    /** Opens the support link in WhatsApp if it is one, otherwise the in-app support page. */
    private void openCustomerSupport() {
        AppLinkManager.get(requireContext()).getOrFetch("customer_support", link -> {
            // The callback checks isAdded before using the context, covering a reply that arrives
            // after the fragment has left its activity.
            if (!isAdded()) return;

            if (isWhatsAppUrl(link)) {
                openWhatsApp(link);
            } else {
                // A link that is null or not a WhatsApp link opens the in-app page under the
                // "customer_support" key with the support title; the link itself is not passed on.
                WebView_Activity.open(requireContext(), "customer_support",
                        getString(R.string.support));
            }
        });
    }

    private boolean isWhatsAppUrl(String url) {
        if (url == null) return false;
        // Trimming and lower-casing apply only to this test, so "  WA.me/xyz" matches through
        // startsWith("wa.me").
        String u = url.trim().toLowerCase();
        return u.startsWith("https://wa.me")
                || u.startsWith("http://wa.me")
                || u.startsWith("wa.me")
                || u.contains("wa.me/")
                || u.contains("api.whatsapp.com")
                || u.startsWith("whatsapp://");
    }

    //for customer support
    private void openWhatsApp(String link) {
        try {
            if (!link.startsWith("http://")
                    && !link.startsWith("https://")
                    && !link.startsWith("whatsapp://")) {
                link = "https://" + link;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    private void askBirthday() {
        if (!isAdded()) return;
        // The picked date is sent as an update request in which only dateOfBirth is set.
        BirthdayPicker.show(requireContext(), null, date -> {
            ApiModels.UpdateProfileRequest req = new ApiModels.UpdateProfileRequest();
            req.dateOfBirth = date;
            userRepository.updateProfile(req, new UserRepository.Result<ApiModels.MeResponse>() {
                @Override public void onSuccess(ApiModels.MeResponse data) {
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), R.string.profile_updated, Toast.LENGTH_SHORT).show();
                    // After a successful save the full profile is fetched again, so bindProfile
                    // redraws the age and showGender removes the tap action.
                    loadProfile();
                }
                @Override public void onError(String message) {
                    if (!isAdded()) return;
                    // The server's message is shown as it was received.
                    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void loadProfile() {
        // Both callbacks check isAdded first, since they may come after the view and fragment are
        // gone.
        userRepository.loadMyProfile(true, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override
            public void onSuccess(ApiModels.MeResponse data) {
                if (!isAdded()) return;
                bindProfile(data);
            }

            @Override
            public void onError(String message) {
                if (!isAdded()) return;
                // The header is blanked only when no cached profile exists; otherwise the last
                // shown data stays and only the toast appears.
                if (UserRepository.cached() == null) {
                    if (userProfileName != null) userProfileName.setText(R.string.something_went_wrong);
                    if (userProfileEmail != null) userProfileEmail.setText("");
                    if (userID != null) userID.setText("");
                    if (userLocation != null) userLocation.setText("");
                    showOnline(false);
                }
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindProfile(ApiModels.MeResponse data) {
        // userProfileName serves as the marker that the header views still exist; after
        // onDestroyView it is null and nothing is bound.
        if (userProfileName == null) return;

        if (data.profile != null) {
            userProfileName.setText(data.profile.name);
            // avatar with a sample image as placeholder and on error
            if (userProfileImg != null) {
                // The sample image fills the avatar while loading and when the load fails.
                Glide.with(this).load(data.profile.avatarUrl)
                        .placeholder(R.drawable.sample_profile_img)
                        .error(R.drawable.sample_profile_img)
                        .into(userProfileImg);
            }
            if (userLocation != null) {
                String loc = data.profile.location;
                // Location falls back to country when it is null or empty; when both are missing
                // the text is blank.
                if (loc == null || loc.isEmpty()) loc = data.profile.country;
                userLocation.setText(loc != null ? loc : "");
            }
        }

        if (data.account != null) {
            // Email is preferred, then phone, then an empty string.
            if (userProfileEmail != null) userProfileEmail.setText(
                    data.account.email != null ? data.account.email
                            : data.account.phone != null ? data.account.phone : "");
            if (verifiedBadge != null) verifiedBadge.setVisibility(
                    data.account.verified ? View.VISIBLE : View.GONE);
            // account.id is full; shortId is the shown/copied one
            myPublicId = data.account.id;
            // Example: shortId "" and id "abc" give userIdValue "abc", shown through the id_prefix
            // format string and used for copying.
            userIdValue = data.account.shortId != null && !data.account.shortId.isEmpty()
                    ? data.account.shortId : data.account.id;
            if (userID != null) userID.setText(getString(R.string.id_prefix, userIdValue));
        }

        // own profile loaded -> shown as online
        showOnline(true);
        showGender(data);
        showLevelIcon(data);
        showRole(data);
        showCenter(data);
        // only regular users can apply to become a host
        if (data.account != null && hostRequestRow != null) {
            String role = data.account.role != null ? data.account.role : "";
            boolean regularUser = "USER".equalsIgnoreCase(role) || role.isEmpty();
            boolean hostOn = AppConfigManager.get(requireContext()).isFeatureOn("hostCenter");
            hostRequestRow.setVisibility(regularUser && hostOn ? View.VISIBLE : View.GONE);
            // The work center row is hidden whenever this block runs, whatever the role.
            if (workCenterRow != null) workCenterRow.setVisibility(View.GONE);
        }
        showMonitor(data);
        showFrame(data);
        showWallet(data);
        showLevel(data);
        showCounts(data);
    }

    private void showMonitor(ApiModels.MeResponse data) {
        if (monitorPanel == null) return;
        ApiModels.MonitorInfo m = data.monitor;
        // The info is handed on even when null, so MonitorPowers always gets what the latest
        // profile reported.
        MonitorPowers.set(m);   // cache the monitor powers
        boolean show = m != null && m.any();
        monitorPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        // The listener captures this profile's monitor info and is replaced on each bind.
        monitorPanel.setOnClickListener(v -> MonitorPanelActivity.open(requireContext(), m));
    }

    private void showLevel(ApiModels.MeResponse data) {
        if (myLevel == null) return;
        String name = data.level != null ? data.level.name : null;
        // Without a level name the zero-level string is shown.
        myLevel.setText(name != null && !name.isEmpty() ? name : getString(R.string.level_zero));
    }

    private void showCounts(ApiModels.MeResponse data) {
        // Without counts the earlier numbers stay on screen.
        if (data.counts == null) return;
        if (totalFriends != null) totalFriends.setText(Numbers.compact(data.counts.friends));
        if (totalFollowing != null) totalFollowing.setText(Numbers.compact(data.counts.following));
        if (totalFollowers != null) totalFollowers.setText(Numbers.compact(data.counts.followers));
        if (totalVisitors != null) totalVisitors.setText(Numbers.compact(data.counts.visitors));
    }

    private void showWallet(ApiModels.MeResponse data) {
        // The diamond balance is read from the wallet, and the star figure is derived from that
        // same balance through Numbers.starsFor.
        long diamonds = data.wallet("DIAMOND");
        if (myDiamonds != null) myDiamonds.setText(Numbers.compact(diamonds));
        if (myStars != null) myStars.setText(Numbers.compact(Numbers.starsFor(diamonds)));
    }

    /** Shows the active frame over the avatar, if any. */
    private void showFrame(ApiModels.MeResponse data) {
        ApiModels.Decoration frame =
                data.decorations != null ? data.decorations.frame : null;
        if (profileFrame == null) return;
        // reset clears the frame when none is active, so an old frame does not remain after it is
        // removed.
        if (frame == null) profileFrame.reset(); else profileFrame.show(frame);

        // top avatar badge (if the user owns one)
        if (profileBadgeBox == null || profileBadge == null) return;
        ApiModels.Decoration badge =
                data.decorations != null ? data.decorations.topBadge() : null;
        // The badge box is hidden together with the badge so that no empty box is shown.
        profileBadgeBox.setVisibility(badge != null ? View.VISIBLE : View.GONE);
        if (badge != null) profileBadge.show(badge); else profileBadge.reset();
    }

    private void copyUserId() {
        // Nothing is copied before a profile has supplied an id.
        if (userIdValue == null || userIdValue.isEmpty()) return;
        ClipboardManager clipboard =
                (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        // The clip label is the app name followed by " ID", and the clip text is the shown id.
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name) + " ID", userIdValue));
        // Android 13+ shows its own "Copied" confirmation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(requireContext(), R.string.id_copied, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens People on the given tab for my own account. */
    private void openPeople(int tab) {
        // Needs the full account id from a loaded profile and an attached fragment.
        if (myPublicId == null || myPublicId.isEmpty() || !isAdded()) return;
        PeopleActivity.open(requireContext(), myPublicId, tab, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches only while the view exists, so returning from screens such as
        // Edit_Profile_Activity shows fresh data.
        if (userProfileName != null) loadProfile();
    }

    private void confirmLogout() {
        // A dialog that is already showing is reused by returning early.
        if (logoutCustomDialog != null && logoutCustomDialog.isShowing()) return;
        logoutCustomDialog = new Dialog(requireContext());
        logoutCustomDialog.setContentView(R.layout.dialog_logout_confirm);
        if (logoutCustomDialog.getWindow() != null) {
            logoutCustomDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            logoutCustomDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // These views are looked up once and captured by the listeners below.
        View btnCancel = logoutCustomDialog.findViewById(R.id.btnCancel);
        View btnLogoutConfirm = logoutCustomDialog.findViewById(R.id.btnLogoutConfirm);
        TextView txtLogout = logoutCustomDialog.findViewById(R.id.txtLogout);
        ProgressBar progressBarLogout = logoutCustomDialog.findViewById(R.id.progressBarLogout);

        if (btnCancel != null)
            btnCancel.setOnClickListener(v -> logoutCustomDialog.dismiss());
        if (btnLogoutConfirm != null) {
            btnLogoutConfirm.setOnClickListener(v -> {
                // Once confirmed, the dialog cannot be cancelled and both buttons are disabled, so
                // logout cannot be started twice; the progress bar replaces the text.
                logoutCustomDialog.setCancelable(false);
                btnCancel.setEnabled(false);
                btnLogoutConfirm.setEnabled(false);
                if (txtLogout != null) txtLogout.setVisibility(View.GONE);
                if (progressBarLogout != null) progressBarLogout.setVisibility(View.VISIBLE);

                doLogout();
            });
        }
        logoutCustomDialog.show();
    }

    private void doLogout() {
        // The callback checks isAdded, since the fragment may be gone by the time logout finishes.
        authRepository.logout(() -> {
            if (!isAdded()) return;
            // The dialog is dismissed before navigating, so its window is not left on an activity
            // that is about to finish.
            hideLoading();
            Toast.makeText(requireContext(), R.string.logged_out, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(requireContext(), Login_Activity.class);
            // CLEAR_TASK with NEW_TASK makes the login screen the only activity in a new task, so
            // Back cannot return to the profile.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
    }

    private void hideLoading() {
        if (logoutCustomDialog != null && logoutCustomDialog.isShowing()) {
            logoutCustomDialog.dismiss();
        }
        // Cleared so that the next confirmLogout builds a new dialog.
        logoutCustomDialog = null;
    }

    @Override
    public void onDestroyView() {
        // Dismisses a logout dialog that is still open, since its window belongs to this view's
        // activity.
        hideLoading();
        // drop frame/badge Glide requests + views so nothing lands later
        if (profileFrame != null) profileFrame.reset();
        if (profileBadge != null) profileBadge.reset();
        // View references are dropped so the destroyed view is not held; bindProfile, onResume and
        // the other helpers check these for null.
        userProfileName = null;
        userProfileEmail = null;
        userID = null;
        userIDCopy = null;
        userProfileImg = null;
        profileFrame = null;
        profileBadge = null;
        profileBadgeBox = null;
        verifiedBadge = null;
        onlineDot = null;
        onlineText = null;
        userLocation = null;
        genderIcon = null;
        levelIcon = null;
        roleIcon = null;
        centerRow = null;
        // The seller dialog is dismissed and cleared here as well, like the logout dialog.
        if (sellerDialog != null && sellerDialog.isShowing()) sellerDialog.dismiss();
        sellerDialog = null;
        levelPill = null;
        levelPillText = null;
        ageText = null;
        myDiamonds = null;
        myStars = null;
        totalFriends = null;
        totalFollowing = null;
        totalFollowers = null;
        totalVisitors = null;
        // super.onDestroyView runs last, after every reference has been cleared.
        super.onDestroyView();
    }

    private void setupBgVideo(View root) {
        final LoopingVideoView video = root.findViewById(R.id.bgVideoId);
        if (video == null) return;

        // The URI is built from the package name and the raw resource id.
        video.setVideo(Uri.parse("android.resource://" + requireContext().getPackageName() + "/" + PROFILE_VIDEO));

        // The observer is tied to the view lifecycle, not the fragment's, so playback follows this
        // view and the player is released when the view is destroyed.
        getViewLifecycleOwner().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override public void onResume(@NonNull LifecycleOwner o)  { video.play();    }
            @Override public void onPause(@NonNull LifecycleOwner o)   { video.pause();   }
            @Override public void onDestroy(@NonNull LifecycleOwner o) { video.release(); }
        });
    }

}
