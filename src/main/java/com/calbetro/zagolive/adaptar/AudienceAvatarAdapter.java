/*
 * Shows a row of audience avatars for a list of user ids. The first time an id is bound, its
 * profile image and decoration frame are fetched from the API, and the resolved URLs are cached in
 * two maps keyed by id. Binding either draws from the cache or shows a placeholder and starts a
 * request. The response fills both caches and, if the holder still shows that id, draws the avatar
 * and plays the frame animation through SVGAManager. The id list is kept by reference, so the
 * caller has to notify the adapter after changing it.
 */
package com.calbetro.zagolive.adaptar;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.ApiService;
import com.calbetro.zagolive.network.room.model.SearchUserItem;
import com.calbetro.zagolive.network.room.model.UserDetailResponse;
import com.calbetro.zagolive.utils.SVGAManager;
import com.bumptech.glide.Glide;
import com.opensource.svgaplayer.SVGAImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AudienceAvatarAdapter extends RecyclerView.Adapter<AudienceAvatarAdapter.ViewHolder> {

    private final Context context;
    /**
     * Kept as the caller's own list, not a copy.
     */
    private final List<String> userIds;
    private final ApiService apiService;
    
    // Cache to avoid repeated API calls
    private final Map<String, String> avatarCache = new HashMap<>();
    /**
     * Written together with avatarCache, so an id present in avatarCache always has a frame entry
     * too; an empty string marks a user with no frame.
     */
    private final Map<String, String> frameCache = new HashMap<>();

    public AudienceAvatarAdapter(Context context, List<String> userIds) {
        this.context = context;
        this.userIds = userIds;
        this.apiService = ApiClient.getInstance(context).getApiService();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_audience_avatar, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String userId = userIds.get(position);
        // Hidden first because a recycled holder may still show the previous user's frame.
        holder.frameIv.setVisibility(View.GONE);

        // An id whose cached avatar URL is empty still counts as cached and is not fetched again.
        if (avatarCache.containsKey(userId)) {
            loadAvatar(holder.avatarIv, avatarCache.get(userId));
            
            // Load cached frame
            String frameUrl = frameCache.get(userId);
            if (frameUrl != null && !frameUrl.isEmpty()) {
                holder.frameIv.setVisibility(View.VISIBLE);
                SVGAManager.getInstance(context).playAnimation(frameUrl, holder.frameIv, null);
            }
        } else {
            // Clearing cancels any pending Glide load into this recycled view, so a previous
            // user's image cannot land after the placeholder.
            Glide.with(context).clear(holder.avatarIv);
            holder.avatarIv.setImageResource(R.drawable.ic_profile_placeholder);
            fetchUserData(holder, userId);
        }
    }

    private void fetchUserData(ViewHolder holder, String userId) {
        apiService.getUserDetails(userId).enqueue(new Callback<UserDetailResponse>() {
            @Override
            public void onResponse(Call<UserDetailResponse> call, Response<UserDetailResponse> response) {
                // A failed or empty response leaves both caches untouched, so the next bind of
                // this id retries.
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    SearchUserItem data = response.body().getData();
                    
                    String avatarUrl = "";
                    String frameUrl = "";
                    
                    if (data.getUserProfile() != null) {
                        String profileImg = data.getUserProfile().getProfileImg();
                        if (profileImg != null) {
                            avatarUrl = ApiClient.getResolvedProfileUrl(profileImg);
                        }
                    }
                    
                    // The frame from active decorations is preferred; the user's activeFrameUrl is
                    // used only when the first source gave nothing.
                    if (data.getActiveDecorations() != null && data.getActiveDecorations().getFrame() != null) {
                        String frameImg = data.getActiveDecorations().getFrame().getImageUrl();
                        if (frameImg != null && !frameImg.isEmpty()) {
                            frameUrl = ApiClient.getResolvedFrameUrl(frameImg);
                        }
                    }

                    if (frameUrl.isEmpty() && data.getUsers() != null && data.getUsers().getActiveFrameUrl() != null) {
                        String frameImg = data.getUsers().getActiveFrameUrl();
                        if (frameImg != null && !frameImg.isEmpty()) {
                            frameUrl = ApiClient.getResolvedFrameUrl(frameImg);
                        }
                    }
                        
                    // Cached before the position check, so even if the holder has moved on, later
                    // binds of this id use the result.
                    avatarCache.put(userId, avatarUrl);
                    frameCache.put(userId, frameUrl);
                    
                    // Verify position is still for this user
                    int currentPos = holder.getBindingAdapterPosition();
                    if (currentPos != RecyclerView.NO_POSITION && userIds.get(currentPos).equals(userId)) {
                        loadAvatar(holder.avatarIv, avatarUrl);
                        if (!frameUrl.isEmpty()) {
                            holder.frameIv.setVisibility(View.VISIBLE);
                            SVGAManager.getInstance(context).playAnimation(frameUrl, holder.frameIv, null);
                        } else {
                            holder.frameIv.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UserDetailResponse> call, Throwable t) {}
        });
    }

    private void loadAvatar(CircleImageView imageView, String url) {
        // Skips loading when the context is an activity that is finishing or destroyed, since
        // Glide refuses to start requests for a destroyed activity.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) return;
        }

        Glide.with(context)
            .load(url)
            .placeholder(R.drawable.ic_profile_placeholder)
            .into(imageView);
    }

    @Override
    public int getItemCount() {
        return userIds.size();
    }

    /**
     * The two views are looked up once per inflated row and reused on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarIv;
        SVGAImageView frameIv;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarIv = itemView.findViewById(R.id.iv_avatar);
            frameIv = itemView.findViewById(R.id.iv_frame);
        }
    }
}
