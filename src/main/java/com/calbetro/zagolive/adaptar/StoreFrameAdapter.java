/*
 * Shows purchasable store items as rows, each with its media, a chosen validity and price, a
 * preview button and a buy button, and sends the purchase request. onBindViewHolder looks up the
 * pricing index remembered for the row in selectedPricingIndexMap and renders it through updateUI.
 * It shows the media as an SVGA animation or a Glide image, then wires the three click handlers.
 * The days dialog writes a new index into the same map and calls updateUI directly, and the buy
 * handler reads the map again at click time, so the request carries the option the user last
 * picked. A successful purchase refreshes the profile and calls the optional listener. The preview
 * bottom sheet plays SVGA, video or a static image, and its dismiss listener stops playback.
 */
package com.calbetro.zagolive.adaptar;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.model.Pricing;
import com.calbetro.zagolive.network.room.model.PurchaseResponse;
import com.calbetro.zagolive.network.room.model.StoreItem;
import com.calbetro.zagolive.utils.ProfileUtils;
import com.calbetro.zagolive.utils.SVGAManager;
import com.calbetro.zagolive.utils.TokenManager;
import com.bumptech.glide.Glide;
import com.opensource.svgaplayer.SVGAImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StoreFrameAdapter extends RecyclerView.Adapter<StoreFrameAdapter.ViewHolder> {
    private final List<StoreItem> storeItems;
    private final Context context;
    private final SVGAManager svgaManager;

    /**
     * Maps an adapter position to the chosen index in that item's pricing list. Entries are
     * created on first bind with 0 and kept across rebinds, so a row scrolled away and back shows
     * the same choice. Entries are keyed by position, not by item, and only clearSelections
     * removes them.
     */
    private final Map<Integer, Integer> selectedPricingIndexMap = new HashMap<>();

    /**
     * May stay null; a successful purchase then only shows the toast and refreshes the profile.
     */
    private OnPurchaseSuccessListener purchaseSuccessListener;

    public interface OnPurchaseSuccessListener {
        void onPurchaseSuccess();
    }

    public void setOnPurchaseSuccessListener(OnPurchaseSuccessListener listener) {
        this.purchaseSuccessListener = listener;
    }

    /**
     * Makes every row fall back to the first pricing option the next time it binds. It does not
     * notify the RecyclerView, so rows already on screen keep their labels until they are rebound.
     */
    public void clearSelections() {
        selectedPricingIndexMap.clear();
    }

    public StoreFrameAdapter(Context context, List<StoreItem> storeItems) {
        this.context = context;
        this.storeItems = storeItems;
        // One shared manager instance serves both the row animations and the volume reset when the
        // preview is dismissed.
        this.svgaManager = SVGAManager.getInstance(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_store_frame, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StoreItem item = storeItems.get(position);

        // Initialize selected index if not present (default to 0)
        if (!selectedPricingIndexMap.containsKey(position)) {
            // A position seen for the first time starts on pricing option 0, so the lookup below
            // always finds a value to unbox.
            selectedPricingIndexMap.put(position, 0);
        }

        int selectedIndex = selectedPricingIndexMap.get(position);

        // Bind data to views - Use index-based access for dynamic updates
        updateUI(holder, item, selectedIndex);

        // Use ApiClient.UPLOADS_URL base for the full URL
        String mediaUrl = ApiClient.UPLOADS_URL + item.getImageUrl();

        // The check is case-insensitive and uses only the extension, so "frames/GOLD.SVGA" goes to
        // the SVGA player. Every other URL, including video files, goes to Glide in the row.
        if (mediaUrl.toLowerCase().endsWith(".svga")) {
            holder.svgaPlayer.setVisibility(View.VISIBLE);
            holder.staticImageView.setVisibility(View.GONE);
            // onFinished deliberately does nothing. On error the player becomes INVISIBLE rather
            // than GONE, so the row keeps its size. View.post queues that change on the UI thread
            // whichever thread reports the error.
            svgaManager.playAnimation(mediaUrl, holder.svgaPlayer, null, true, new SVGAManager.AnimationCallback() {
                @Override
                public void onFinished() {
                }

                @Override
                public void onError() {
                    holder.svgaPlayer.post(() -> holder.svgaPlayer.setVisibility(View.INVISIBLE));
                }
            });
        } else {
            // Both views are set on every bind because holders are recycled, and a holder that
            // last showed an SVGA item must not keep its player visible.
            holder.svgaPlayer.setVisibility(View.GONE);
            holder.staticImageView.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(mediaUrl)
                    .placeholder(R.drawable.no_data_icon)
                    .into(holder.staticImageView);
        }

        // Open day selector dialog
        holder.daysArea.setOnClickListener(v -> {
            // The dialog gets this holder and the position captured at bind time, so a selection
            // updates this row's labels and map entry.
            showDaysSelector(holder, item, position);
        });

        // Preview button logic
        holder.itemPreview.setOnClickListener(v -> {
            showPreviewDialog(item);
        });

        // Buy now logic
        holder.btnBuyNow.setOnClickListener(v -> {
            // Use the CURRENTLY selected index for purchase
            int currentIndex = selectedPricingIndexMap.containsKey(position) ? selectedPricingIndexMap.get(position) : 0;
            // The index is read when the button is clicked, not when the row was bound, so a
            // choice made in the days dialog afterwards is the one purchased. The pricing list
            // must contain that index.
            Pricing currentPricing = item.getPricing().get(currentIndex);

            // The progress bar replaces the label while the request is in flight, and both
            // callbacks below restore it.
            holder.buyNowText.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);

            // Days and price come from the same Pricing entry; choosing an option of 7 days at 300
            // diamonds sends days=7 and price=300 with the item id and category.
            java.util.Map<String, Object> map = new java.util.HashMap<>();
            map.put("item_id", item.getId());
            map.put("category", item.getCategory());
            map.put("days", currentPricing.getValidityDays());
            map.put("price", currentPricing.getPriceDiamonds());

            // Retrofit's enqueue runs the call in the background and, on Android, delivers these
            // callbacks on the main thread, so they can touch views and show toasts.
            ApiClient.getInstance(context).getApiService().purchaseStoreItem(map).enqueue(new Callback<PurchaseResponse>() {
                @Override
                public void onResponse(@NonNull Call<PurchaseResponse> call, @NonNull Response<PurchaseResponse> response) {
                    // The button is restored before checking the outcome, so it comes back whether
                    // the purchase succeeded or not.
                    holder.buyNowText.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);

                    // Success needs all three conditions: an HTTP 2xx, a parsed body and the
                    // body's success flag. A 200 response whose flag is false takes the error
                    // branch.
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        Toast.makeText(context, "Purchase Successful!", Toast.LENGTH_SHORT).show();
                        ProfileUtils.refreshProfile(context);

                        // Notify the listener about the successful purchase
                        if (purchaseSuccessListener != null) {
                            purchaseSuccessListener.onPurchaseSuccess();
                        }
                    } else {
                        // The message is chosen in order: the parsed body's message, then a
                        // "message" field in the raw error body, then this default.
                        String ERROR_MESSAGE = "Purchase Failed";
                        Log.e("StoreFrameAdapter", "Purchase Response Code: " + response.code());
                        if (response.body() != null && response.body().getMessage() != null) {
                            ERROR_MESSAGE = response.body().getMessage();
                        } else if (response.errorBody() != null) {
                            try {
                                // An OkHttp error body can be read only once, so the string is
                                // kept for both logging and parsing. Non-JSON text throws, is
                                // logged, and the current message is kept.
                                String errorBodyString = response.errorBody().string();
                                Log.e("StoreFrameAdapter", "Error Body: " + errorBodyString);
                                JSONObject errorJson = new JSONObject(errorBodyString);
                                if (errorJson.has("message")) {
                                    ERROR_MESSAGE = errorJson.getString("message");
                                }
                            } catch (Exception e) {
                                Log.e("StoreFrameAdapter", "Error parsing error body", e);
                            }
                        }
                        
                        Log.e("StoreFrameAdapter", "Purchase Error Message: " + ERROR_MESSAGE);
                        // Any message containing "exist" or "already buy", in any case, is
                        // shortened; for example "Item already exists" becomes "Item exists".
                        if (ERROR_MESSAGE != null && (ERROR_MESSAGE.toLowerCase().contains("exist") || ERROR_MESSAGE.toLowerCase().contains("already buy"))) {
                            ERROR_MESSAGE = "Item exists";
                        }
                        Toast.makeText(context, ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<PurchaseResponse> call, @NonNull Throwable t) {
                    // Reached when no usable HTTP response arrived, for example a network error.
                    // The button is restored and the throwable's message is shown.
                    holder.buyNowText.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                    Log.e("StoreFrameAdapter", "Purchase Network Failure", t);
                    Toast.makeText(context, "Network Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Labels are written only when the index is within a non-empty pricing list; otherwise the day
     * and price texts are left as they were. A validity of 1 shows "1 Day" and 30 shows "30 Days".
     */
    private void updateUI(ViewHolder holder, StoreItem item, int pricingIndex) {
        if (item.getPricing() != null && !item.getPricing().isEmpty() && pricingIndex < item.getPricing().size()) {
            Pricing currentPricing = item.getPricing().get(pricingIndex);
            holder.daysAreaTV.setText(currentPricing.getValidityDays() + (currentPricing.getValidityDays() == 1 ? " Day" : " Days"));
            holder.diamondTV.setText(String.valueOf(currentPricing.getPriceDiamonds()));
        }

        // Reset the buy button state
        holder.buyNowText.setVisibility(View.VISIBLE);
        // A recycled holder may have been bound while its purchase spinner was showing, so every
        // bind returns the button to its idle state.
        holder.progressBar.setVisibility(View.GONE);
    }

    private void showDaysSelector(ViewHolder holder, StoreItem item, int position) {
        // With no pricing options there is nothing to choose, so no dialog opens.
        if (item.getPricing() == null || item.getPricing().isEmpty()) return;

        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_store_theme_popup);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // The options container is the parent of the dialog_days_1 view from the layout. If that
        // parent is not a LinearLayout, no options are built and the dialog shows its layout
        // unchanged.
        LinearLayout optionsContainer = dialog.findViewById(R.id.dialog_days_1).getParent() instanceof LinearLayout ?
                (LinearLayout) dialog.findViewById(R.id.dialog_days_1).getParent() : null;

        if (optionsContainer != null) {
            // The static entries from the layout are removed, then one text row is added per
            // pricing option in list order, so row i maps to pricing index i.
            optionsContainer.removeAllViews();
            for (int i = 0; i < item.getPricing().size(); i++) {
                final int index = i;
                Pricing p = item.getPricing().get(i);
                TextView tv = new TextView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get a top margin, which spaces the options evenly
                // without a gap above the first one.
                params.setMargins(0, index == 0 ? 0 : (int) context.getResources().getDimension(R.dimen._10sdp), 0, 0);
                tv.setLayoutParams(params);
                tv.setText(p.getValidityDays() + (p.getValidityDays() == 1 ? " Day" : " Days"));
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                tv.setPadding(0, (int) context.getResources().getDimension(R.dimen._5sdp), 0, (int) context.getResources().getDimension(R.dimen._5sdp));
                tv.setTextColor(context.getResources().getColor(R.color.text_color));
                // setTextSize(float) takes scaled pixels, so this is 16sp.
                tv.setTextSize(16);
                
                // The index is stored first so a later buy click or rebind sees it. The labels are
                // then updated in place on this holder without notifying the adapter, and the
                // dialog closes.
                tv.setOnClickListener(v -> {
                    // 1. Save the selection index for this specific position
                    selectedPricingIndexMap.put(position, index);
                    
                    // 2. Update UI immediately
                    updateUI(holder, item, index);
                    
                    // 3. Close dialog
                    dialog.dismiss();
                });
                optionsContainer.addView(tv);
            }
        }

        // The close icon dismisses without touching the stored selection.
        dialog.findViewById(R.id.dialog_popup_cross_icon).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Opens a bottom sheet that previews the item's media. Items in the "frame" category are drawn
     * over the user's avatar; other items use the main preview area, with the media type picked by
     * file extension.
     */
    private void showPreviewDialog(StoreItem item) {
        // Use BottomSheetDialog for sliding animation
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = 
            new com.google.android.material.bottomsheet.BottomSheetDialog(context, R.style.CustomBottomSheetDialogTheme);
        
        // The view is inflated with no root because the bottom sheet supplies its own container
        // when setContentView runs.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_store_preview_miuw, null);
        dialog.setContentView(dialogView);

        // Configure BottomSheetDialog - Make it edge-to-edge
        View bottomSheetInternal = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        // If the sheet's internal view is not found, the sheet keeps its default background, state
        // and height.
        if (bottomSheetInternal != null) {
            // Remove background
            bottomSheetInternal.setBackgroundResource(android.R.color.transparent);
            
            // Start fully expanded
            com.google.android.material.bottomsheet.BottomSheetBehavior<View> behavior = 
                    com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheetInternal);
            behavior.setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
            // Skipping the collapsed state means dragging down hides the sheet rather than
            // stopping half-open.
            behavior.setSkipCollapsed(true);
            
            // Set height to 90% of screen
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            
            ViewGroup.LayoutParams layoutParams = bottomSheetInternal.getLayoutParams();
            // For a 2400-pixel-high display the sheet is set to 2160 pixels.
            layoutParams.height = (int) (screenHeight * 0.90);
            bottomSheetInternal.setLayoutParams(layoutParams);
        }

        // The name, main SVGA player, static image and close button are used without null checks;
        // the video views and frame views are checked before each use.
        TextView tvName = dialogView.findViewById(R.id.previewItemNameId);
        SVGAImageView svgaPlayer = dialogView.findViewById(R.id.previewSvgaPlayerId);
        ImageView staticImage = dialogView.findViewById(R.id.previewStaticImageId);
        VideoView videoView = dialogView.findViewById(R.id.previewVideoViewId);
        ImageView btnClose = dialogView.findViewById(R.id.previewCloseId);

        // Frame preview specific views
        View framePreviewContainer = dialogView.findViewById(R.id.framePreviewContainerId);
        ImageView previewProfilePlaceholder = dialogView.findViewById(R.id.previewProfilePlaceholderId);
        SVGAImageView previewFrameSvgaPlayer = dialogView.findViewById(R.id.previewFrameSvgaPlayerId);
        ImageView previewFrameStaticImage = dialogView.findViewById(R.id.previewFrameStaticImageId);
        VideoView previewFrameVideoView = dialogView.findViewById(R.id.previewFrameVideoViewId);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        tvName.setText(item.getName() != null ? item.getName() : "Preview Item");
        // The preview resolves its URL through getResolvedFrameUrl, not the UPLOADS_URL
        // concatenation used in the rows.
        String mediaUrl = ApiClient.getResolvedFrameUrl(item.getImageUrl());

        // The category check is case-insensitive, so "Frame" and "FRAME" also get the avatar
        // overlay.
        boolean isFrame = "frame".equalsIgnoreCase(item.getCategory());

        if (isFrame) {
            // SPECIAL FRAME PREVIEW - Shows frame on user profile avatar
            if (framePreviewContainer != null) {
                framePreviewContainer.setVisibility(View.VISIBLE);
            }
            
            // Hide main preview elements
            svgaPlayer.setVisibility(View.GONE);
            staticImage.setVisibility(View.GONE);

            // Load user profile image
            String userImage = TokenManager.getInstance(context).getUserImage();
            // Glide shows the profile placeholder while the avatar loads and also if the load
            // fails.
            String resolvedUserImg = ApiClient.getResolvedProfileUrl(userImage);

            if (previewProfilePlaceholder != null) {
                Glide.with(context)
                        .load(resolvedUserImg)
                        .placeholder(R.drawable.ic_profile_placeholder)
                        .error(R.drawable.ic_profile_placeholder)
                        .into(previewProfilePlaceholder);
            }

            // Detect if it's SVGA or Video
            if (mediaUrl.toLowerCase().endsWith(".svga")) {
                // It's an SVGA animation
                if (previewFrameSvgaPlayer != null) {
                    previewFrameSvgaPlayer.setVisibility(View.VISIBLE);
                    SVGAManager.getInstance(context).playAnimation(mediaUrl, previewFrameSvgaPlayer, null, false, null);
                }
                if (previewFrameStaticImage != null) {
                    previewFrameStaticImage.setVisibility(View.GONE);
                }
                if (previewFrameVideoView != null) {
                    previewFrameVideoView.setVisibility(View.GONE);
                }
            } else if (mediaUrl.toLowerCase().endsWith(".mp4") || mediaUrl.toLowerCase().endsWith(".webm")) {
                // It's a video
                if (previewFrameSvgaPlayer != null) {
                    previewFrameSvgaPlayer.setVisibility(View.GONE);
                }
                if (previewFrameStaticImage != null) {
                    previewFrameStaticImage.setVisibility(View.GONE);
                }
                if (previewFrameVideoView != null) {
                    previewFrameVideoView.setVisibility(View.VISIBLE);
                    previewFrameVideoView.setVideoURI(Uri.parse(mediaUrl));
                    previewFrameVideoView.setOnPreparedListener(mp -> {
                        // Audio focus is requested only once the video is prepared, as a transient
                        // gain. The video loops at full volume until the dismiss listener stops it
                        // and abandons focus.
                        if (audioManager != null) audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        mp.setLooping(true);
                        mp.setVolume(1f, 1f);
                    });
                    // start() may be called before preparation finishes; VideoView holds the
                    // request and begins playback once prepared.
                    previewFrameVideoView.start();
                }
            } else {
                // It's a static image
                if (previewFrameSvgaPlayer != null) {
                    previewFrameSvgaPlayer.setVisibility(View.GONE);
                }
                if (previewFrameVideoView != null) {
                    previewFrameVideoView.setVisibility(View.GONE);
                }
                if (previewFrameStaticImage != null) {
                    previewFrameStaticImage.setVisibility(View.VISIBLE);
                    Glide.with(context)
                            .load(mediaUrl)
                            .placeholder(R.drawable.no_data_icon)
                            .into(previewFrameStaticImage);
                }
            }
        } else {
            // REGULAR PREVIEW for non-frame items
            if (framePreviewContainer != null) {
                framePreviewContainer.setVisibility(View.GONE);
            }

            // Set theme items to center-crop
            if ("theme".equalsIgnoreCase(item.getCategory())) {
                // Theme previews fill and crop the view; every other category fits inside it
                // uncropped.
                staticImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                staticImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            if (mediaUrl.toLowerCase().endsWith(".svga")) {
                svgaPlayer.setVisibility(View.VISIBLE);
                staticImage.setVisibility(View.GONE);
                if (videoView != null) {
                    videoView.setVisibility(View.GONE);
                }
                SVGAManager.getInstance(context).playAnimation(mediaUrl, svgaPlayer, null, false, null);
            } else if (mediaUrl.toLowerCase().endsWith(".mp4") || mediaUrl.toLowerCase().endsWith(".webm")) {
                // Setup video preview
                svgaPlayer.setVisibility(View.GONE);
                staticImage.setVisibility(View.GONE);
                if (videoView != null) {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setVideoURI(Uri.parse(mediaUrl));
                    videoView.setOnPreparedListener(mp -> {
                        if (audioManager != null) audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        mp.setLooping(true);
                        mp.setVolume(1f, 1f);
                    });
                    videoView.start();
                }
            } else {
                svgaPlayer.setVisibility(View.GONE);
                if (videoView != null) {
                    videoView.setVisibility(View.GONE);
                }
                staticImage.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(mediaUrl)
                        .placeholder(R.drawable.no_data_icon)
                        .into(staticImage);
            }
        }

        btnClose.setOnClickListener(v -> dialog.dismiss());
        
        // Stop animation/video and release audio focus whenever the dialog is dismissed
        dialog.setOnDismissListener(d -> {
            // Stopping and clearing the video item drops the loaded animation from both players,
            // so nothing keeps animating after the sheet closes, whether it was closed by the
            // button, a swipe or back.
            svgaPlayer.stopAnimation();
            svgaPlayer.setVideoItem(null);

            if (previewFrameSvgaPlayer != null) {
                previewFrameSvgaPlayer.stopAnimation();
                previewFrameSvgaPlayer.setVideoItem(null);
            }

            svgaManager.setVolume(mediaUrl, 0);

            // Playback is stopped only for a video view that is still playing.
            if (videoView != null && videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            if (previewFrameVideoView != null && previewFrameVideoView.isPlaying()) {
                previewFrameVideoView.stopPlayback();
            }

            // This releases the focus that either prepared listener may have requested.
            if (audioManager != null) audioManager.abandonAudioFocus(null);
        });

        dialog.show();
    }

    @Override
    public int getItemCount() {
        return storeItems.size();
    }

    /**
     * Holds the row's views; the layout must contain every id looked up here.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout daysArea;
        TextView daysAreaTV, diamondTV, buyNowText;
        ImageView itemPreview;
        SVGAImageView svgaPlayer;
        ProgressBar progressBar;
        ImageView staticImageView;
        View btnBuyNow;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            daysArea = itemView.findViewById(R.id.daysAreaId);
            daysAreaTV = itemView.findViewById(R.id.daysAreaTVId);
            itemPreview = itemView.findViewById(R.id.itemPreviewId);
            svgaPlayer = itemView.findViewById(R.id.svgaPlayerId);
            diamondTV = itemView.findViewById(R.id.diamondTVId);
            buyNowText = itemView.findViewById(R.id.buyNowTextId);
            btnBuyNow = itemView.findViewById(R.id.btnBuyNowId);
            progressBar = itemView.findViewById(R.id.progressBarId);
            staticImageView = itemView.findViewById(R.id.staticImageViewId);

            // Rows are detached and reattached as they scroll. The animation restarts on attach
            // only when a drawable is loaded, and stops on detach so off-screen rows do not keep
            // animating.
            svgaPlayer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (svgaPlayer.getDrawable() != null) {
                        svgaPlayer.startAnimation();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    svgaPlayer.stopAnimation();
                }
            });
        }
    }
}
