/*
 * Shows the one room lock the store offers and lets the user buy it. Once the view exists, two
 * requests run in parallel and may finish in either order. One loads the lock list, keeps its
 * first entry and fills the title, price, texts and icon. The other asks whether the user already
 * holds a lock and relabels the buy button. A click needs both results: it is refused while the
 * owned flag is set or before the lock has loaded, and a successful purchase sets the flag
 * locally.
 */
package com.calbetro.zagolive.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.model.MyRoomLockResponse;
import com.calbetro.zagolive.network.room.model.PurchaseResponse;
import com.calbetro.zagolive.network.room.model.RoomLock;
import com.calbetro.zagolive.network.room.model.RoomLockResponse;
import com.calbetro.zagolive.utils.SVGAManager;
import com.calbetro.zagolive.utils.TokenManager;
import com.bumptech.glide.Glide;
import com.opensource.svgaplayer.SVGAImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Store_Room_lock_Fragment extends Fragment {

    private static final String TAG = "Store_Room_lock_Fragment";

    private SVGAImageView svgaLockPlayer;
    private ImageView staticLockIcon;
    private TextView tvPrice, tvTitle, tvAbout, tvNote;
    private CardView btnBuy;
    private ProgressBar progressBar;
    private TextView tvBuyNowText;

    /**
     * Null until the list request returns a non-empty list. Until then a click only shows the
     * loading toast, and executePurchase returns early.
     */
    private RoomLock currentRoomLock;
    /**
     * Set from the ownership reply or after a successful purchase. It is tested before
     * currentRoomLock in the click handler, so an owner gets the owned message even if the lock
     * list never loaded.
     */
    private boolean isAlreadyOwned = false; // Flag to block multiple buys

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store__room_lock_, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the two requests, because their callbacks write into the views looked up
        // here.
        initUI(view);
        fetchRoomLockData();
        // The two replies touch separate state: updateUI never changes the button label and
        // updateBuyButtonState only does. This is why their order does not matter.
        checkOwnershipStatus(); // Check if they already own a lock
    }

    private void initUI(View view) {
        staticLockIcon = view.findViewById(R.id.lockIconId);
        svgaLockPlayer = view.findViewById(R.id.lockSvgaPlayerId);
        tvPrice = view.findViewById(R.id.lockPriceId);
        tvTitle = view.findViewById(R.id.lockTitleId);
        tvAbout = view.findViewById(R.id.aboutRoomLockTextId);
        tvNote = view.findViewById(R.id.noteRoomLockTextId);

        btnBuy = view.findViewById(R.id.btnBuyRoomLockId);
        tvBuyNowText = view.findViewById(R.id.buyNowTextId);
        progressBar = view.findViewById(R.id.progressBarId);

        // The dimmed button stays clickable on purpose, so that this listener can explain why a
        // purchase is refused.
        btnBuy.setOnClickListener(v -> {
            if (isAlreadyOwned) {
                Toast.makeText(getContext(), "You already own an active room lock!", Toast.LENGTH_SHORT).show();
                return;
            }

            if (currentRoomLock == null) {
                Toast.makeText(getContext(), "Room lock data loading...", Toast.LENGTH_SHORT).show();
                return;
            }

            showPurchaseConfirmDialog();
        });
    }

    private void fetchRoomLockData() {
        // Only the first item of the reply is used. An HTTP error, a false success flag or an
        // empty list leaves currentRoomLock null and the layout's default texts in place. A
        // network failure is only logged.
        ApiClient.getInstance(getContext()).getApiService().getRoomLockList("1").enqueue(new Callback<RoomLockResponse>() {
            @Override
            public void onResponse(@NonNull Call<RoomLockResponse> call, @NonNull Response<RoomLockResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getSuccess()) {
                    if (response.body().getData() != null && !response.body().getData().isEmpty()) {
                        currentRoomLock = response.body().getData().get(0);
                        updateUI(currentRoomLock);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<RoomLockResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "Failed to fetch room lock: " + t.getMessage());
            }
        });
    }

    private void checkOwnershipStatus() {
        ApiClient.getInstance(getContext()).getApiService().getMyRoomLock().enqueue(new Callback<MyRoomLockResponse>() {
            @Override
            public void onResponse(@NonNull Call<MyRoomLockResponse> call, @NonNull Response<MyRoomLockResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getSuccess()) {
                    // Overwrites the flag with the server's answer each time. A purchase made
                    // before this reply arrives can therefore have its local true replaced.
                    isAlreadyOwned = response.body().getHasLock();
                    updateBuyButtonState();
                }
            }
            @Override
            public void onFailure(@NonNull Call<MyRoomLockResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "Failed to check room lock ownership: " + t.getMessage());
            }
        });
    }

    private void updateBuyButtonState() {
        // Returns when called before initUI has bound the views.
        if (tvBuyNowText == null) return;

        if (isAlreadyOwned) {
            tvBuyNowText.setText("Already Owned ✓");
            // Only the alpha changes, and the click is still handled. For example, an owned lock
            // shows the owned label at 60% opacity.
            btnBuy.setAlpha(0.6f);
        } else {
            tvBuyNowText.setText(R.string.buy_now);
            btnBuy.setAlpha(1.0f);
        }
    }

    private void updateUI(RoomLock lock) {
        if(lock == null) return;

        tvTitle.setText(lock.getTitle());
        tvPrice.setText(lock.getPrice());

        if (lock.getDescription() != null && !lock.getDescription().isEmpty()) {
            // Turns each two-character backslash-n sequence from the server into a real line
            // break, so "A\\nB" shows on two lines. A null or empty description keeps the layout's
            // text.
            String formattedDesc = lock.getDescription().replace("\\n", "\n");
            tvAbout.setText(formattedDesc);
        }

        if (lock.getNote() != null && !lock.getNote().isEmpty()) {
            String formattedNote = lock.getNote().replace("\\n", "\n");
            tvNote.setText(formattedNote);
        } else {
            // The note, unlike the description, always gets a value, with this fixed sentence as
            // the fallback.
            tvNote.setText("Only one Room Lock can be active at a time.");
        }

        // The icon path is appended to the uploads base URL, and the ending of the full URL picks
        // the renderer: ".svga" goes to the animation player, any other ending to Glide. Only one
        // of the two views is made visible.
        String imageUrl = ApiClient.UPLOADS_URL + lock.getIconUrl();

        if (imageUrl.endsWith(".svga")) {
            svgaLockPlayer.setVisibility(View.VISIBLE);
            staticLockIcon.setVisibility(View.GONE);
            SVGAManager.getInstance(getContext()).playAnimation(imageUrl, svgaLockPlayer, null, false, null);
        } else {
            svgaLockPlayer.setVisibility(View.GONE);
            staticLockIcon.setVisibility(View.VISIBLE);
            loadStaticImage(imageUrl);
        }
    }

    private void showPurchaseConfirmDialog() {
        // Goes straight to the purchase request; no prompt is shown first.
        executePurchase();
    }

    private void executePurchase() {
        // Returns when detached, because the token lookup and the API client both need a context.
        if (currentRoomLock == null || getContext() == null) return;

        // Swaps the label for the spinner and disables the button, so no second request can start
        // while one is in flight. Both callbacks undo all three steps before anything else.
        tvBuyNowText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        btnBuy.setEnabled(false);

        String userId = TokenManager.getInstance(getContext()).getUserId();

        // The request body carries only the stored user id and the loaded lock's id.
        Map<String, Object> body = new HashMap<>();
        body.put("user_id", userId);
        body.put("room_lock_id", currentRoomLock.getId());

        ApiClient.getInstance(getContext()).getApiService().purchaseRoomLock(body).enqueue(new Callback<PurchaseResponse>() {
            @Override
            public void onResponse(@NonNull Call<PurchaseResponse> call, @NonNull Response<PurchaseResponse> response) {
                progressBar.setVisibility(View.GONE);
                tvBuyNowText.setVisibility(View.VISIBLE);
                btnBuy.setEnabled(true);

                // Success needs both an HTTP 2xx status and the body's success flag. Anything else
                // falls through to the error message.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    isAlreadyOwned = true; // update local state to block multiple purchases
                    updateBuyButtonState();
                    Toast.makeText(getContext(), "Purchase successful! You can now lock your room.", Toast.LENGTH_LONG).show();
                } else {
                    // The message is picked in this order: the "message" field of a JSON error
                    // body, then the body's own message, then this default. If the error body is
                    // not valid JSON, the exception is caught and the default stays.
                    String errorMsg = "Purchase failed.";
                    try {
                        if (response.errorBody() != null) {
                            String errorJson = response.errorBody().string();
                            JSONObject errorObj = new JSONObject(errorJson);
                            if (errorObj.has("message")) {
                                errorMsg = errorObj.getString("message");
                            }
                        } else if (response.body() != null && response.body().getMessage() != null) {
                            errorMsg = response.body().getMessage();
                        }
                    } catch (Exception e) { e.printStackTrace(); }

                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<PurchaseResponse> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                tvBuyNowText.setVisibility(View.VISIBLE);
                btnBuy.setEnabled(true);
                Toast.makeText(getContext(), "Network error. Try again later.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadStaticImage(String url) {
        // Returns when detached or before initUI.
        if(getContext() == null || staticLockIcon == null) return;
        // The bundled lock icon shows while the image loads.
        Glide.with(getContext())
                .load(url)
                .placeholder(R.drawable.room_lock_icon)
                .into(staticLockIcon);
    }
}
