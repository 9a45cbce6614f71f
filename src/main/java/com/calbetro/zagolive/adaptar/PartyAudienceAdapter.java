/*
 * Lists the members of a party audience by user id and loads each profile from the API the first
 * time its row is bound, caching it by id for later binds. onBindViewHolder resets a recycled row
 * to placeholders, then binds from profileCache or calls fetchProfile. The fetchProfile callback
 * caches the result and binds it only if the holder still shows that user. bindData fills the
 * name, avatar and an animated SVGA frame, then starts fetchLevelIcon. fetchLevelIcon tags the
 * icon view with the user id so that late responses for a user no longer shown are dropped, and it
 * uses isEffectiveLevelZero to decide when the level badge stays hidden.
 */
package com.calbetro.zagolive.adaptar;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.ApiService;
import com.calbetro.zagolive.network.room.model.SearchUserItem;
import com.calbetro.zagolive.network.room.model.UserDetailResponse;
import com.calbetro.zagolive.network.room.model.UserLevelPrivilegeResponse;
import com.calbetro.zagolive.utils.SVGAManager;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.opensource.svgaplayer.SVGAImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PartyAudienceAdapter extends RecyclerView.Adapter<PartyAudienceAdapter.ViewHolder> {

    private final Context context;
    /**
     * Held by reference; positions index straight into it and getItemCount reads its size, so a
     * caller that changes it must notify the adapter.
     */
    private final List<String> userIds;
    private final ApiService apiService;
    /**
     * Only successful responses are stored, so after a failed fetch the next bind of that user
     * fetches again. Level icons are not cached and are requested on every bind.
     */
    private final Map<String, SearchUserItem> profileCache = new HashMap<>();

    public PartyAudienceAdapter(Context context, List<String> userIds) {
        this.context = context;
        this.userIds = userIds;
        this.apiService = ApiClient.getInstance(context).getApiService();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_party_audience_viewer, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String userId = userIds.get(position);
        // A recycled holder may still show another user's name, avatar, frame and level, so
        // everything is reset before any async work; otherwise old data would stay visible until
        // the response arrives.
        holder.nameTv.setText("Loading...");
        Glide.with(context).clear(holder.profileIv);
        holder.profileIv.setImageResource(R.drawable.ic_profile_placeholder);
        holder.frameIv.setVisibility(View.GONE);
        holder.levelIcon.setVisibility(View.GONE);
        // Clearing the tag makes any in-flight level response for the holder's previous user fail
        // the tag check in fetchLevelIcon.
        holder.levelIcon.setTag(R.id.levelIconId, null);

        if (profileCache.containsKey(userId)) {
            bindData(holder, profileCache.get(userId));
        } else {
            fetchProfile(holder, userId);
        }
    }

    private void fetchProfile(ViewHolder holder, String userId) {
        Log.d("PartyAudience", "Fetching profile for: " + userId);
        apiService.getUserDetails(userId).enqueue(new Callback<UserDetailResponse>() {
            @Override
            public void onResponse(Call<UserDetailResponse> call, Response<UserDetailResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    SearchUserItem profile = response.body().getData();
                    Log.d("PartyAudience", "Fetch successful for: " + userId + ", Name: " + 
                          (profile.getUserProfile() != null ? profile.getUserProfile().getName() : "Null"));
                    // The profile is cached even if the row has moved on, so a later bind of this
                    // user needs no new request.
                    profileCache.put(userId, profile);
                    // By the time the response arrives, the holder may have been rebound to
                    // another user or detached; binding only when the id at its current position
                    // still matches keeps one user's profile from landing in another user's row.
                    int currentPos = holder.getAdapterPosition();
                    if (currentPos != RecyclerView.NO_POSITION && userIds.get(currentPos).equals(userId)) {
                        bindData(holder, profile);
                    }
                } else {
                    // The row keeps its Loading... text and placeholder avatar; nothing retries
                    // here, but because nothing was cached, the next bind of this position fetches
                    // again.
                    Log.e("PartyAudience", "Fetch failed for: " + userId + ", Code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<UserDetailResponse> call, Throwable t) {
                Log.e("PartyAudience", "API Error for: " + userId, t);
            }
        });
    }

    private void bindData(ViewHolder holder, SearchUserItem profile) {
        if (profile != null && profile.getUserProfile() != null) {
            String name = profile.getUserProfile().getName();
            holder.nameTv.setText(name != null ? name : "Unknown User");
            Log.d("PartyAudience", "Binding Data for: " + name);
            
            String imageUrl = profile.getUserProfile().getProfileImg();
            if (imageUrl != null && !imageUrl.isEmpty()) {
                String finalImageUrl = (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) ? 
                        imageUrl : ApiClient.PROFILE_IMG_URL + imageUrl;

                Glide.with(context)
                        .load(finalImageUrl)
                        .placeholder(R.drawable.ic_profile_placeholder)
                        .error(R.drawable.ic_profile_placeholder)
                        .into(holder.profileIv);
            } else {
                // Clears any image left by Glide from an earlier user when this profile has no
                // avatar path.
                holder.profileIv.setImageResource(R.drawable.ic_profile_placeholder);
            }
        } else {
            holder.nameTv.setText("User Profile Missing");
        }

        // Profile Frame
        if (profile != null && profile.getActiveDecorations() != null && profile.getActiveDecorations().getFrame() != null) {
            String frameUrl = profile.getActiveDecorations().getFrame().getImageUrl();
            if (frameUrl != null && !frameUrl.isEmpty()) {
                // Unlike the avatar check, any value beginning with "http" counts as a full URL
                // here; other values are appended to STORE_IMG_URL.
                String finalFrameUrl = frameUrl.startsWith("http") ? frameUrl : ApiClient.STORE_IMG_URL + frameUrl;
                // The frame view was hidden in onBindViewHolder, so it only reappears when this
                // profile has a non-empty frame URL.
                holder.frameIv.setVisibility(View.VISIBLE);
                SVGAManager.getInstance(context).playAnimation(finalFrameUrl, holder.frameIv, null);
            }
        }

        // Level icon
        if (profile != null && profile.getUsers() != null) {
            String uid = profile.getUsers().getUserId();
            if (uid != null) {
                // Uses the id from the profile's users object, not the id the adapter was bound
                // with.
                fetchLevelIcon(uid, holder.levelIcon);
            }
        }
    }

    /**
     * Passes a positive recharge, so only the level id, icon URL and name checks decide the
     * result.
     */
    private boolean isEffectiveLevelZero(int levelId, String levelName, String iconUrl) {
        return isEffectiveLevelZero(levelId, levelName, iconUrl, 1.0);
    }

    /**
     * Checks run in order: a recharge of zero or less, or a level id of 1 or less, counts as level
     * zero; then an icon URL containing "lv_0" or "lv0" in any case; then a name exactly equal to
     * "lv0", "lv 0" or "level 0" after lowercasing and trimming. For example, id 5 with recharge 0
     * gives true; id 4 with icon "LV0.png" gives true; id 4 with name "Lv 3" and icon "lv3.png"
     * gives false.
     */
    private boolean isEffectiveLevelZero(int levelId, String levelName, String iconUrl, double recharge) {
        if (recharge <= 0) return true;
        if (levelId <= 1) return true;

        if (iconUrl != null && !iconUrl.isEmpty()) {
            String lowerUrl = iconUrl.toLowerCase();
            if (lowerUrl.contains("lv_0") || lowerUrl.contains("lv0")) return true;
        }

        if (levelName != null && !levelName.isEmpty()) {
            String lowerName = levelName.toLowerCase().trim();
            return lowerName.equals("lv0") || lowerName.equals("lv 0") || lowerName.equals("level 0");
        }

        return false;
    }

    private void fetchLevelIcon(String userId, ImageView iconView) {
        // The tag is set before the request so that the callback can tell whether this view has
        // since been rebound or reset.
        iconView.setTag(R.id.levelIconId, userId);
        apiService.getGlobalUserLevelPrivileges(userId).enqueue(new Callback<UserLevelPrivilegeResponse>() {
            @Override
            public void onResponse(Call<UserLevelPrivilegeResponse> call, Response<UserLevelPrivilegeResponse> response) {
                // A mismatch means onBindViewHolder cleared the tag or a later bind set another
                // id, so this response must not touch the view.
                if (!userId.equals(iconView.getTag(R.id.levelIconId))) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    if (response.body().getData() != null && response.body().getData().getCurrentLevel() != null) {
                        UserLevelPrivilegeResponse.LevelInfo currentLevel = response.body().getData().getCurrentLevel();
                        String url = currentLevel.getIcon();
                        int levelId = currentLevel.getId();
                        String levelName = currentLevel.getName();
                        double recharge = currentLevel.getRecharge();

                        // The badge is shown only for a non-empty icon URL whose level is not
                        // effectively zero. When the data or its current level is null, the view
                        // keeps the GONE state set in onBindViewHolder.
                        if (url != null && !url.isEmpty() && !isEffectiveLevelZero(levelId, levelName, url, recharge)) {
                            // Relative icon paths are appended to UPLOADS_URL.
                            String fullUrl = url.startsWith("http") ? url : ApiClient.UPLOADS_URL + url;
                            iconView.setVisibility(View.VISIBLE);
                            Glide.with(context).load(fullUrl).into(iconView);
                        } else {
                            iconView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UserLevelPrivilegeResponse> call, Throwable t) {
                // Ignore failure
            }
        });
    }

    @Override
    public int getItemCount() {
        return userIds.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView profileIv;
        SVGAImageView frameIv;
        TextView nameTv;
        ImageView levelIcon;
        MaterialButton followBtn;

        ViewHolder(View itemView) {
            super(itemView);
            profileIv = itemView.findViewById(R.id.iv_profile);
            frameIv = itemView.findViewById(R.id.iv_frame);
            nameTv = itemView.findViewById(R.id.userProfileNameTV);
            levelIcon = itemView.findViewById(R.id.levelIconId);
            followBtn = itemView.findViewById(R.id.btn_follow);
        }
    }
}
