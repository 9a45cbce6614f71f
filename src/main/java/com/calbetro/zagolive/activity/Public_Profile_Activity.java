/*
 * Renders another user's profile screen from a single profile request, started with the user id
 * passed in the launching intent. onCreate wires the views and insets, then load() fetches the
 * profile and show() spreads the response across small show* helpers that each own one area of the
 * screen. The successful response is kept in the data field; the friend, chat and copy-id actions
 * do nothing until it is set. A friend action posts to the people API and then calls load() again,
 * so the whole screen re-renders from fresh server state. When the viewer is not the profile
 * owner, a separate call-permission request decides whether the per-minute call rate pill appears.
 */
package com.calbetro.zagolive.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.call.CallLauncher;
import com.calbetro.zagolive.decoration.BadgeView;
import com.calbetro.zagolive.decoration.DecorationView;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.CallApi;
import com.calbetro.zagolive.network.PeopleApi;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.CallModels;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Someone else's profile. Everything renders from the one profile response:
 * identity, the dressed frame + profile badge, the role badge (icon + size),
 * level, gender, follow counts, live voice room + agency, top supporters,
 * online presence.
 */
public class Public_Profile_Activity extends AppCompatActivity {

    /**
     * The intent extra key for the user id; the top supporters screen is also passed the id under
     * this same key.
     */
    public static final String EXTRA_USER_ID = "user_id";

    private String userId;
    /**
     * Null until the first successful load, and it then always has a non-null account, because
     * load() rejects responses without one. shownId() depends on this.
     */
    private ApiModels.PublicProfileResponse data;

    // hero
    private ImageView cover;
    private CircleImageView avatar;
    private DecorationView frame;
    private View badgeBox;
    private BadgeView badge;
    // header
    private TextView name, idText, onlineText, location;
    private ImageView verifiedBadge, onlineDot, genderIcon, levelIcon, roleBadge;
    private View genderBox;
    private TextView age;
    private TextView friends, following, followers, agency;
    // cards
    private View audioParty, supporterBox;
    private SupporterAdapter supporters;
    // bottom bar
    private View scroll, bottomBar;
    private ImageView friendButton;
    private View rateBox;
    private TextView rateText;

    /**
     * Set from relation.friendState on each load and from the server's reply after a friend
     * action; any value other than SENT or FRIENDS falls through to the add-friend artwork.
     */
    private String friendState = "NONE";   // NONE | SENT | FRIENDS
    /**
     * Guards against a second friend request being sent while one is still in flight; it is
     * cleared in both callbacks.
     */
    private boolean friendBusy;
    /**
     * The role badge's layout size is captured the first time a badge is shown, so a later badge
     * without its own size returns to the layout default rather than keeping the previous badge's
     * size.
     */
    private int roleW = -1, roleH = -1;    // layout widths for the role badge swap

    public static void open(Context ctx, String userId) {
        Intent i = new Intent(ctx, Public_Profile_Activity.class);
        i.putExtra(EXTRA_USER_ID, userId);
        // Starting an activity from a non-Activity context, such as an application context,
        // requires FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_public_profile);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);

        userId = getIntent().getStringExtra(EXTRA_USER_ID);
        // Without an id nothing can be fetched, so the screen closes before any view is bound or
        // any request is made.
        if (userId == null || userId.isEmpty()) { finish(); return; }

        bindViews();
        applyInsets();
        load();
    }

    private void bindViews() {
        cover            = findViewById(R.id.publicCoverImg);
        avatar           = findViewById(R.id.userProfileImgId);
        frame            = findViewById(R.id.userProfileFrameId);
        badgeBox         = findViewById(R.id.userProfileBadgeBoxId);
        badge            = findViewById(R.id.userProfileBadgeId);
        name             = findViewById(R.id.userNameTVId);
        verifiedBadge    = findViewById(R.id.userBadgeId);
        idText           = findViewById(R.id.userIDTVId);
        onlineDot        = findViewById(R.id.onlineStatusBlueSign);
        onlineText       = findViewById(R.id.onlineStatusText);
        location         = findViewById(R.id.userLocationId);
        genderBox        = findViewById(R.id.userGenderBoxId);
        genderIcon       = findViewById(R.id.userGenderIcon);
        age              = findViewById(R.id.userAgeTVId);
        levelIcon        = findViewById(R.id.userLevelIconId);
        roleBadge        = findViewById(R.id.userRuleBadgeId);
        friends          = findViewById(R.id.firendCountNumber);
        following        = findViewById(R.id.followingCountNumber);
        followers        = findViewById(R.id.followersCountNumber);
        agency           = findViewById(R.id.whoMyAgencyId);
        audioParty       = findViewById(R.id.isAudioPartyJoiend);
        supporterBox     = findViewById(R.id.topSupporterBoxId);
        scroll           = findViewById(R.id.profileScrollId);
        bottomBar        = findViewById(R.id.profileBottomBarId);
        friendButton     = findViewById(R.id.userFriendShipStatusIcon);
        rateBox          = findViewById(R.id.videoCallRateBoxId);
        rateText         = findViewById(R.id.videoCallRateId);

        // reset the online dot/label until the real presence arrives
        onlineDot.setVisibility(View.INVISIBLE);
        // The location row starts hidden and the id shows a loading text, so nothing stale appears
        // before show() runs.
        onlineText.setText("");
        // location chip stays hidden until the profile says the user has one
        ((View) location.getParent()).setVisibility(View.GONE);
        idText.setText(R.string.loading);

        RecyclerView supportersRV = findViewById(R.id.topSupportersRV);
        supportersRV.setLayoutManager(new LinearLayoutManager(this,
                RecyclerView.HORIZONTAL, false));
        supporters = new SupporterAdapter();
        supportersRV.setAdapter(supporters);

        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());
        findViewById(R.id.userIdCopyId).setOnClickListener(v -> copyId());
        idText.setOnClickListener(v -> copyId());
        friendButton.setOnClickListener(v -> onFriendTap());
        findViewById(R.id.chatWithMe).setOnClickListener(v -> openChat());
        // Video calls go straight to CallLauncher with the raw id and do not wait for the profile
        // or the rate check.
        findViewById(R.id.videoCallId).setOnClickListener(v ->
                CallLauncher.start(this, userId));
        findViewById(R.id.topSupporterListId).setOnClickListener(v ->
                startActivity(new Intent(this, Top_Supporter_Activity.class)
                        .putExtra(EXTRA_USER_ID, userId)));
    }

    private void applyInsets() {
        View topBar = findViewById(R.id.profileTopBarId);
        ViewGroup.MarginLayoutParams topLp = (ViewGroup.MarginLayoutParams) topBar.getLayoutParams();
        // The base top margin and bottom padding are read once, before any insets arrive, so
        // repeated inset dispatches add the bar sizes to the originals instead of stacking on top
        // of each other.
        int topMarginBase = topLp.topMargin;
        int bottomPadBase = bottomBar.getPaddingBottom();
        ((ViewGroup) scroll).setClipToPadding(false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            topLp.topMargin = topMarginBase + s.top;
            topBar.setLayoutParams(topLp);
            bottomBar.setPadding(bottomBar.getPaddingLeft(), bottomBar.getPaddingTop(),
                    bottomBar.getPaddingRight(), bottomPadBase + s.bottom);
            // keep the tail of the content visible above the bar
            bottomBar.post(() -> scroll.setPadding(0, 0, 0,
                    bottomBar.getVisibility() == View.VISIBLE
                            ? bottomBar.getHeight() : s.bottom));
            return insets;
        });
    }

    // ---- load + bind ------------------------------------------------------

    private void load() {
        ApiClient.get(this).auth().getUserProfile(userId)
                .enqueue(new Callback<ApiModels.PublicProfileResponse>() {
            @Override public void onResponse(
                    Call<ApiModels.PublicProfileResponse> call,
                    Response<ApiModels.PublicProfileResponse> response) {
                // The response can arrive after the user has left; touching views or showing
                // toasts then is skipped.
                if (isFinishing() || isDestroyed()) return;
                ApiModels.PublicProfileResponse body = response.body();
                // An error status, an empty body or a missing account all count as failure; the
                // server's message is shown and data keeps its previous value.
                if (!response.isSuccessful() || body == null || body.account == null) {
                    toast(serverMessage(response)); return;
                }
                data = body;
                show(body);
            }
            @Override public void onFailure(
                    Call<ApiModels.PublicProfileResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                toast(getString(R.string.something_went_wrong));
            }
        });
    }

    private void show(ApiModels.PublicProfileResponse d) {
        String avatarUrl = d.profile != null ? d.profile.avatarUrl : null;
        String coverUrl = d.profile != null ? d.profile.coverUrl : null;

        // Falls back to the account id when the display name is missing or empty.
        name.setText(d.profile != null && d.profile.name != null && !d.profile.name.isEmpty()
                ? d.profile.name : d.account.id);
        verifiedBadge.setVisibility(d.account.verified ? View.VISIBLE : View.GONE);
        // Reads data, which was set just before show(), so the short id is preferred here.
        idText.setText(getString(R.string.id_prefix, shownId()));

        Glide.with(this).load(avatarUrl)
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img).into(avatar);
        // without a cover the avatar fills the backdrop
        Glide.with(this).load(coverUrl != null && !coverUrl.isEmpty() ? coverUrl : avatarUrl)
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img)
                .centerCrop().into(cover);

        showDecorations(d);
        showPresence(d);
        showGender(d);
        showLevel(d);
        showRoleBadge(d.roleBadge);
        showCounts(d);
        showAgency(d);
        showVoiceRoom(d);
        // Passing null empties the list; the box is hidden for a null or empty list.
        supporters.submit(d.topSupporters);
        supporterBox.setVisibility(d.topSupporters != null && !d.topSupporters.isEmpty()
                ? View.VISIBLE : View.GONE);

        boolean isMe = d.relation != null && d.relation.isMe;
        bottomBar.setVisibility(isMe ? View.GONE : View.VISIBLE);
        // re-pad the scroll for the bar's new visibility
        ViewCompat.requestApplyInsets(findViewById(R.id.main));
        if (!isMe) {
            // A missing relation or state resets to NONE on every load, so a refresh after a
            // friend action takes the server's answer.
            friendState = d.relation != null && d.relation.friendState != null
                    ? d.relation.friendState : "NONE";
            showFriendState();
            // The rate check runs only for other users' profiles, since the bottom bar that holds
            // the pill is hidden on your own.
            loadCallRate();
        }
    }

    private void showDecorations(ApiModels.PublicProfileResponse d) {
        ApiModels.Decoration f = d.decorations != null ? d.decorations.frame : null;
        // Reset clears any frame left from an earlier load when the refreshed profile no longer
        // has one.
        if (f == null) frame.reset(); else frame.show(f);
        ApiModels.Decoration b = d.decorations != null ? d.decorations.topBadge() : null;
        badgeBox.setVisibility(b != null ? View.VISIBLE : View.GONE);
        if (b != null) badge.show(b); else badge.reset();
    }

    private void showPresence(ApiModels.PublicProfileResponse d) {
        // Undoes the INVISIBLE set in bindViews; the dot keeps its space in the layout until
        // presence is known.
        onlineDot.setVisibility(View.VISIBLE);
        onlineDot.setImageResource(d.isOnline
                ? R.drawable.green_round_image : R.drawable.presence_dot_offline);
        onlineText.setText(d.isOnline ? R.string.online : R.string.offline);

        String where = d.profile != null ? d.profile.location : null;
        View locationBox = (View) location.getParent();
        if (where != null && !where.isEmpty()) {
            locationBox.setVisibility(View.VISIBLE);
            location.setText(where);
        } else {
            locationBox.setVisibility(View.GONE);
        }
    }

    private void showGender(ApiModels.PublicProfileResponse d) {
        String g = d.profile != null ? d.profile.gender : null;
        // Matching ignores case, so male or Male also count; any other value, null included, hides
        // the gender icon while the box and age stay visible.
        boolean male = "MALE".equalsIgnoreCase(g);
        boolean female = "FEMALE".equalsIgnoreCase(g);

        // without an age in the profile, derive a stable one from the id
        Integer years = d.profile != null ? d.profile.age : null;
        // The age derived from the id is stable, since the same id always hashes alike, and
        // floorMod keeps it non-negative, giving 18 to 34. A hash of -5 gives floorMod(-5, 17) =
        // 12, so age 30.
        if (years == null) years = 18 + Math.floorMod(d.account.id.hashCode(), 17);

        genderBox.setVisibility(View.VISIBLE);
        genderIcon.setVisibility(male || female ? View.VISIBLE : View.GONE);
        // One icon serves both genders and is turned upside down for male; the rotation is reset
        // to 0 for the other cases so a reused view does not stay flipped.
        genderIcon.setRotation(male ? 180f : 0f);   // same icon, rotated for male
        age.setVisibility(View.VISIBLE);
        age.setText(String.valueOf(years));
    }

    private void showLevel(ApiModels.PublicProfileResponse d) {
        String icon = d.level != null ? d.level.iconUrl : null;
        // An empty icon URL hides the level icon, the same as a missing level.
        if (icon == null || icon.isEmpty()) { levelIcon.setVisibility(View.GONE); return; }
        levelIcon.setVisibility(View.VISIBLE);
        Glide.with(this).load(icon).into(levelIcon);
    }

    private void showRoleBadge(ApiModels.RoleBadge b) {
        // A badge without an icon URL hides the view and leaves its earlier layout size untouched.
        if (b == null || b.iconUrl == null || b.iconUrl.isEmpty()) {
            roleBadge.setVisibility(View.GONE);
            return;
        }
        // honour the badge's own size, falling back to the layout's size
        ViewGroup.LayoutParams lp = roleBadge.getLayoutParams();
        if (roleW < 0) { roleW = lp.width; roleH = lp.height; }
        // Only positive sizes are honoured; a null, zero or negative value falls back to the
        // captured layout size. For example, widthDp 24 on a density-2 screen gives 48 px.
        lp.width = b.widthDp != null && b.widthDp > 0 ? dp(b.widthDp) : roleW;
        lp.height = b.heightDp != null && b.heightDp > 0 ? dp(b.heightDp) : roleH;
        roleBadge.setLayoutParams(lp);
        roleBadge.setVisibility(View.VISIBLE);
        // fitCenter keeps the whole icon visible inside whatever box the sizes above produced.
        Glide.with(this).load(b.iconUrl).fitCenter().into(roleBadge);
    }

    private void showCounts(ApiModels.PublicProfileResponse d) {
        // Without counts the three number views keep whatever text they already had.
        if (d.counts == null) return;
        friends.setText(Numbers.compact(d.counts.friends));
        following.setText(Numbers.compact(d.counts.following));
        followers.setText(Numbers.compact(d.counts.followers));
    }

    private void showAgency(ApiModels.PublicProfileResponse d) {
        if (d.agency == null || d.agency.name == null || d.agency.name.isEmpty()) {
            agency.setVisibility(View.GONE);
            return;
        }
        agency.setVisibility(View.VISIBLE);
        // The name is formatted into a string resource, so the prefix wording comes from
        // resources, not from the server.
        agency.setText(getString(R.string.agency_name_prefix, d.agency.name));
    }

    private void showVoiceRoom(ApiModels.PublicProfileResponse d) {
        if (d.voiceRoom == null || d.voiceRoom.id == null) {
            audioParty.setVisibility(View.GONE);
            return;
        }
        audioParty.setVisibility(View.VISIBLE);
        // The id is copied to a local so the click handler keeps the room from this load.
        String roomId = d.voiceRoom.id;
        audioParty.setOnClickListener(v -> Voice_room_Activity.open(this, roomId));
    }

    // ---- actions ----------------------------------------------------------

    // NONE: add_friend_from_public_profile · SENT: add_friend_send_req_from_public_profile
    // FRIENDS: friends_from_public_profile (distinct artwork per state)
    private void showFriendState() {
        // SENT and FRIENDS match case-sensitively; anything else gets the add-friend icon.
        int icon = "FRIENDS".equals(friendState) ? R.drawable.friends_from_public_profile
                : "SENT".equals(friendState)
                ? R.drawable.add_friend_send_req_from_public_profile
                : R.drawable.add_friend_from_public_profile;
        friendButton.setImageResource(icon);
    }

    private void onFriendTap() {
        if (data == null || friendBusy) return;
        // Tapping when already friends does nothing; there is no unfriend path here.
        if ("FRIENDS".equals(friendState)) return;
        // In the SENT state the tap withdraws the request through friendDecline; in every other
        // state it sends a new request.
        boolean cancel = "SENT".equals(friendState);
        friendBusy = true;
        PeopleApi people = ApiClient.get(this).create(PeopleApi.class);
        (cancel ? people.friendDecline(userId) : people.friendRequest(userId))
                .enqueue(new Callback<ApiModels.FriendStateResponse>() {
                    @Override public void onResponse(Call<ApiModels.FriendStateResponse> call,
                                                     Response<ApiModels.FriendStateResponse> resp) {
                        // Cleared before the lifecycle check so the flag never stays set, even
                        // when the screen is closing.
                        friendBusy = false;
                        if (isFinishing() || isDestroyed()) return;
                        ApiModels.FriendStateResponse r = resp.body();
                        if (!resp.isSuccessful() || r == null) { toast(serverMessage(resp)); return; }
                        // Read before friendState is replaced, so the sent toast appears only for
                        // a NONE to SENT change, not when the server replies FRIENDS.
                        boolean wasNone = "NONE".equals(friendState);
                        // If the server gives no state, the expected one is assumed: NONE after a
                        // cancel, SENT after a request.
                        friendState = r.state != null ? r.state : (cancel ? "NONE" : "SENT");
                        showFriendState();
                        if (cancel) toast(getString(R.string.friend_request_cancelled));
                        else if (wasNone && "SENT".equals(friendState))
                            toast(getString(R.string.friend_request_sent));
                        // Reloading replaces friendState again from the profile's relation, so the
                        // server's view wins over the value set above.
                        load();   // refresh the profile
                    }
                    @Override public void onFailure(Call<ApiModels.FriendStateResponse> call, Throwable t) {
                        friendBusy = false;
                        if (isFinishing() || isDestroyed()) return;
                        toast(getString(R.string.something_went_wrong));
                    }
                });
    }

    private void openChat() {
        // Name and avatar come from the loaded profile, so chat cannot open before the first
        // successful load.
        if (data == null) return;
        Chat_Activity.open(this, userId,
                data.profile != null ? data.profile.name : null,
                data.profile != null ? data.profile.avatarUrl : null);
    }

    private void loadCallRate() {
        // INVISIBLE rather than GONE keeps the bar layout steady while the check runs; it also
        // hides a pill left from an earlier load.
        rateBox.setVisibility(View.INVISIBLE);
        // With the personalCall feature off no request is made and the pill stays hidden.
        if (!AppConfigManager.get(this).isFeatureOn("personalCall")) return;
        ApiClient.get(this).create(CallApi.class).can(userId)
                .enqueue(new Callback<CallModels.CanCall>() {
                    @Override public void onResponse(Call<CallModels.CanCall> call,
                                                     Response<CallModels.CanCall> resp) {
                        if (isFinishing() || isDestroyed()) return;
                        CallModels.CanCall c = resp.body();
                        // An error response has a null body, so it ends here as well; the pill
                        // appears only when calling is allowed and the viewer pays.
                        if (c == null || !c.canCall || !c.iPay) return;
                        long rate = Numbers.parse(c.ratePerMin);
                        if (rate <= 0) return;   // free calls have no rate pill
                        // The rate is shown in the short form from Numbers inside a per-minute
                        // string resource.
                        rateText.setText(getString(R.string.call_rate_per_min, Numbers.shortForm(rate)));
                        rateBox.setVisibility(View.VISIBLE);
                    }
                    @Override public void onFailure(Call<CallModels.CanCall> call, Throwable t) {
                        // the pill just stays hidden
                    }
                });
    }

    // ---- helpers ----------------------------------------------------------

    private String shownId() {
        // Before the profile loads, the id from the intent is used.
        if (data == null) return userId;
        // An empty short id is treated as missing, so the full account id is shown and copied
        // instead.
        return data.account.shortId != null && !data.account.shortId.isEmpty()
                ? data.account.shortId : data.account.id;
    }

    private void copyId() {
        // Copying waits for the profile so that the short id, not the raw intent id, goes to the
        // clipboard.
        if (data == null) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("user id", shownId()));
        toast(getString(R.string.id_copied));
    }

    /**
     * Pulls a readable error from a JSON error body whose message is either a string or an array;
     * an array yields its first entry.
     */
    private String serverMessage(Response<?> response) {
        try {
            if (response.errorBody() != null) {
                Object m = new JSONObject(response.errorBody().string()).opt("message");
                if (m instanceof JSONArray && ((JSONArray) m).length() > 0)
                    return ((JSONArray) m).getString(0);
                if (m instanceof String && !((String) m).isEmpty()) return (String) m;
            }
        } catch (Exception ignored) {}
        return getString(R.string.something_went_wrong);
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds to the nearest pixel; 24 dp at density 2.625 gives 63
        // px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics()));
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }

    @Override
    protected void onDestroy() {
        // The null checks cover the early finish in onCreate, where views were never bound.
        if (frame != null) frame.reset();
        if (badge != null) badge.reset();
        // Empties the supporter list so the list drops its items before the activity goes away.
        if (supporters != null) supporters.submit(null);
        super.onDestroy();
    }

    // ---- top supporters — item_top_supporter.xml --------------------------

    private class SupporterAdapter extends RecyclerView.Adapter<SupporterAdapter.Holder> {
        /**
         * The adapter keeps its own list, so later changes to the response's list do not affect
         * what is shown until submit is called again.
         */
        private final List<ApiModels.Supporter> items = new ArrayList<>();

        void submit(List<ApiModels.Supporter> list) {
            items.clear();
            if (list != null) items.addAll(list);
            // The whole list is redrawn on every submit; there is no item-level diffing.
            notifyDataSetChanged();
        }

        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_top_supporter, parent, false));
        }

        @Override public void onBindViewHolder(Holder h, int position) {
            ApiModels.Supporter s = items.get(position);
            Glide.with(h.avatar).load(s.avatarUrl)
                    .placeholder(R.drawable.sample_profile_img)
                    .error(R.drawable.sample_profile_img).into(h.avatar);
            // A recycled holder may still show an earlier supporter's frame, so the no-frame case
            // both resets and hides it.
            if (s.frame != null) {
                h.frame.setVisibility(View.VISIBLE);
                h.frame.show(s.frame);
            } else {
                h.frame.reset();
                h.frame.setVisibility(View.GONE);
            }
            h.itemView.setOnClickListener(v -> {
                // Tapping a supporter without an id, or the person whose profile is already open,
                // does nothing, which avoids stacking the same profile.
                if (s.id == null || s.id.equals(userId)) return;
                // Uses the view's context, which is this activity, so no new-task flag is added.
                open(v.getContext(), s.id);   // supporter → their profile
            });
        }

        /**
         * Clears the frame when a row leaves the screen, so a reused row starts without the
         * previous frame.
         */
        @Override public void onViewRecycled(Holder h) { h.frame.reset(); }

        @Override public int getItemCount() { return items.size(); }

        class Holder extends RecyclerView.ViewHolder {
            final CircleImageView avatar;
            final DecorationView frame;

            Holder(View v) {
                super(v);
                avatar = v.findViewById(R.id.supporterAvatarId);
                frame = v.findViewById(R.id.supporterFrameId);
            }
        }
    }
}
