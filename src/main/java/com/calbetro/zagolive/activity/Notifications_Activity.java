/*
 * Lists the notifications returned by one NotificationApi list call and asks the server to mark
 * all notifications read whenever the screen loads. onCreate wires the RecyclerView to the inner
 * Adapter, which reads the shared items list; load fills that list and toggles the loading and
 * empty views. Each row gets an icon and tint from its type and a highlight when unread. Only
 * friend request types respond to taps, which open the requests tab through openRequests.
 */
package com.calbetro.zagolive.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.NotificationApi;
import com.calbetro.zagolive.network.TokenStore;
import com.calbetro.zagolive.network.model.NotificationModels;
import com.calbetro.zagolive.utils.TimeAgo;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Notifications_Activity extends AppCompatActivity {

    /**
     * Owned by the activity and read directly by the adapter; load replaces its contents wholesale
     * and then notifies the adapter.
     */
    private final List<NotificationModels.Item> items = new ArrayList<>();
    private Adapter adapter;
    private View emptyView;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_notifications);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        emptyView = findViewById(R.id.notifEmptyId);
        loading = findViewById(R.id.notifLoadingId);

        RecyclerView list = findViewById(R.id.notifListId);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        list.setAdapter(adapter);

        load();
    }

    private void load() {
        // A fresh API instance is created on each load and used for both calls below.
        NotificationApi api = ApiClient.get(this).create(NotificationApi.class);
        api.list(1, 50).enqueue(new Callback<NotificationModels.ListResponse>() {
            @Override
            public void onResponse(Call<NotificationModels.ListResponse> call,
                                   Response<NotificationModels.ListResponse> response) {
                if (isFinishing() || isDestroyed()) return;
                loading.setVisibility(View.GONE);
                // Cleared before refilling, so a response with an error or an empty body leaves
                // the list empty and shows the empty view.
                items.clear();
                if (response.isSuccessful() && response.body() != null && response.body().notifications != null) {
                    items.addAll(response.body().notifications);
                }
                adapter.notifyDataSetChanged();
                // The empty view is toggled after the adapter is notified so that it matches the
                // final count.
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<NotificationModels.ListResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // On failure the items list is not touched, and only the empty view is shown.
                loading.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        });
        // mark everything read (fire and forget)
        api.readAll().enqueue(new Callback<NotificationModels.SimpleResponse>() {
            // Both callbacks are empty, so the result of the read-all request has no effect on
            // this screen; the isRead values shown come from the list response.
            @Override public void onResponse(Call<NotificationModels.SimpleResponse> call, Response<NotificationModels.SimpleResponse> response) { }
            @Override public void onFailure(Call<NotificationModels.SimpleResponse> call, Throwable t) { }
        });
    }

    /** FRIEND_REQUEST / FRIEND_ACCEPTED notifications jump straight to requests */
    private void openRequests() {
        // Without a stored public id the tap does nothing.
        String me = TokenStore.get(this).userPublicId();
        if (me == null || me.isEmpty()) return;
        PeopleActivity.open(this, me, PeopleActivity.TAB_REQUESTS, true);
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notification, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            NotificationModels.Item item = items.get(position);
            holder.title.setText(item.title);
            holder.body.setText(item.body);
            // createdAt is formatted through TimeAgo.chatTime, the same helper used for chat
            // timestamps.
            holder.time.setText(TimeAgo.chatTime(item.createdAt));

            // type → icon + colour
            int iconRes, tint;
            // A null type is mapped to "" so it takes the default icon.
            switch (item.type != null ? item.type : "") {
                case "FRIEND_REQUEST":
                case "FRIEND_ACCEPTED":
                    iconRes = R.drawable.following_image; tint = 0xFFF76900; break;
                case "CHAT":
                    iconRes = R.drawable.chat_image; tint = 0xFF00AA71; break;
                case "GIFT":
                    iconRes = R.drawable.voice_room_gift_image; tint = 0xFFE01B26; break;
                case "WALLET":
                    iconRes = R.drawable.diamond_image; tint = 0xFF1553D1; break;
                default:
                    iconRes = R.drawable.notification_image; tint = 0xFF64748B; break;
            }
            holder.icon.setImageResource(iconRes);
            // Keeps the tint's RGB and forces alpha to 0x1A: 0xFFF76900 becomes 0x1AF76900. mutate
            // gives this background its own drawable state, so the tint does not spread to other
            // rows sharing it.
            holder.iconBg.getBackground().mutate().setTint((tint & 0x00FFFFFF) | 0x1A000000);

            // unread highlight
            holder.itemView.setBackgroundColor(item.isRead ? 0x00000000 : 0x0D1553D1);

            // The listener and clickable flag are set on every bind because holders are recycled;
            // a row reused from a friend request would otherwise keep its tap action.
            boolean goRequests = "FRIEND_REQUEST".equals(item.type)
                    || "FRIEND_ACCEPTED".equals(item.type);
            holder.itemView.setOnClickListener(goRequests
                    ? v -> openRequests() : null);
            holder.itemView.setClickable(goRequests);
        }

        @Override
        public int getItemCount() { return items.size(); }

        /**
         * Holds the row's child views, looked up once per inflated row instead of on every bind.
         */
        class VH extends RecyclerView.ViewHolder {
            final View iconBg;
            final ImageView icon;
            final TextView title, body, time;

            VH(View v) {
                super(v);
                iconBg = v.findViewById(R.id.notifIconBgId);
                icon = v.findViewById(R.id.notifIconId);
                title = v.findViewById(R.id.notifTitleId);
                body = v.findViewById(R.id.notifBodyId);
                time = v.findViewById(R.id.notifTimeId);
            }
        }
    }
}
