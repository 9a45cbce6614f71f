/*
 * Fetches the user's task list from TaskApi as soon as the view is created and shows a shimmer
 * placeholder while the request runs. On a successful response it builds one row per task directly
 * into a LinearLayout, or a single message when the feature is disabled or there are no tasks.
 * Each row gets an icon (a remote URL loaded through Glide over a local drawable chosen by task
 * key), a title with progress, a reward and a button styled from the server-sent state.
 * onCreateView must assign api, shimmer and list before calling load(), because the callbacks use
 * all three.
 */
package com.calbetro.zagolive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.TaskApi;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Reward_Activity_Fragment extends Fragment {

    /**
     * Built from ApiClient in onCreateView, so load() must not run before it.
     */
    private TaskApi api;
    private ShimmerFrameLayout shimmer;
    private LinearLayout list;

    // Local fallback artwork per task key.
    private static final Map<String, Integer> ICONS = new HashMap<>();
    static {
        // Keys missing from this table, including a null key, fall back to image 1 in bindRow.
        ICONS.put("SIGN_IN", R.drawable.my_task_semple_image_1);
        ICONS.put("FOLLOW_MEMBERS", R.drawable.my_task_semple_image_2);
        ICONS.put("INVITE_LIVE", R.drawable.my_task_semple_image_3);
        ICONS.put("GIFT_3_FRIENDS", R.drawable.my_task_semple_image_4);
        ICONS.put("WATCH_LIVE_5MIN", R.drawable.my_task_semple_image_5);
        ICONS.put("REVIEW_PLAY_STORE", R.drawable.my_task_semple_image_6);
        ICONS.put("BUY_DIAMONDS", R.drawable.my_task_semple_image_7);
        ICONS.put("BUY_FRAME", R.drawable.my_task_semple_image_8);
        ICONS.put("BUY_VEHICLE", R.drawable.my_task_semple_image_9);
        ICONS.put("BUY_CHAT_BUBBLE", R.drawable.my_task_semple_image_10);
        ICONS.put("BUY_THEME", R.drawable.my_task_semple_image_11);
        ICONS.put("REACH_LEVEL_1", R.drawable.my_task_semple_image_12);
        ICONS.put("VIDEO_CALL", R.drawable.my_task_semple_image_13);
        ICONS.put("WATCH_ADS", R.drawable.my_task_semple_image_14);
        ICONS.put("COMMENT_LIVE", R.drawable.my_task_semple_image_15);
        ICONS.put("SEND_GIFTS_LIVE", R.drawable.my_task_semple_image_16);
    }

    public Reward_Activity_Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reward__activity_, container, false);
        // Assigned before load() below, which dereferences api straight away.
        api = ApiClient.get(requireContext()).create(TaskApi.class);
        shimmer = view.findViewById(R.id.myTaskShimmerId);
        list = view.findViewById(R.id.myTaskListId);
        // Started before the request; each outcome of load() (bound data, error response or
        // failure) ends by hiding it.
        shimmer.startShimmer();
        load();
        return view;
    }

    /**
     * The null check lets this run safely before the view is bound; hiding uses GONE so the
     * shimmer takes no space above the list.
     */
    private void hideShimmer() {
        if (shimmer == null) return;
        shimmer.stopShimmer();
        shimmer.setVisibility(View.GONE);
    }

    private void load() {
        api.list().enqueue(new Callback<TaskApi.TasksResponse>() {
            @Override public void onResponse(Call<TaskApi.TasksResponse> c, Response<TaskApi.TasksResponse> r) {
                // The response can arrive after the fragment is detached, and requireContext() or
                // getString() would then throw, so nothing is touched.
                if (!isAdded()) return;
                // A non-2xx status or an empty body gets the generic error; onFailure, where no
                // response arrived, gets the no-internet message instead.
                if (r.isSuccessful() && r.body() != null) {
                    bindTasks(r.body());
                } else {
                    hideShimmer();
                    Toast.makeText(requireContext(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<TaskApi.TasksResponse> c, Throwable t) {
                if (!isAdded()) return;
                hideShimmer();
                Toast.makeText(requireContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindTasks(TaskApi.TasksResponse data) {
        hideShimmer();
        // Clears previous rows so the list reflects only this response.
        list.removeAllViews();
        // A disabled feature, a null list and an empty list all show the same "no tasks" text.
        if (!data.enabled || data.tasks == null || data.tasks.isEmpty()) {
            TextView empty = new TextView(requireContext());
            empty.setText(R.string.my_task_none);
            empty.setTextColor(ContextCompat.getColor(requireContext(), R.color.btn_des_color));
            empty.setPadding(0, getResources().getDimensionPixelSize(R.dimen._30sdp), 0, 0);
            list.addView(empty);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (TaskApi.Task t : data.tasks) {
            // Passing list as parent gives the row correct layout params, while attachToRoot false
            // lets bindRow fill it before it is added.
            View row = inflater.inflate(R.layout.item_my_task, list, false);
            bindRow(row, t);
            list.addView(row);
        }
    }

    private void bindRow(View row, TaskApi.Task t) {
        ImageView icon = row.findViewById(R.id.taskIconId);
        TextView title = row.findViewById(R.id.taskTitleId);
        TextView reward = row.findViewById(R.id.taskRewardId);
        View button = row.findViewById(R.id.taskButtonId);
        TextView buttonText = row.findViewById(R.id.taskButtonTextId);

        // Local artwork, with the remote icon (when one is set) on top.
        Integer local = ICONS.get(t.key);
        // For example key "BUY_THEME" gives image 11, while an unknown key gives image 1.
        int fallback = local != null ? local : R.drawable.my_task_semple_image_1;
        if (t.iconUrl != null && !t.iconUrl.isEmpty()) {
            // The fallback shows while the remote image loads and stays if the load fails.
            Glide.with(this).load(t.iconUrl).placeholder(fallback).error(fallback).into(icon);
        } else {
            icon.setImageResource(fallback);
        }

        // Multi-step tasks read "Name (1/3)" so the user knows where they stand.
        String name = t.title != null ? t.title : t.key;
        // Progress is capped at target: progress 5 with target 3 reads "(3/3)"; a target of 1 or
        // less adds no suffix. A null title falls back to the task key.
        if (t.target > 1) {
            name = name + " (" + Math.min(t.progress, t.target) + "/" + t.target + ")";
        }
        title.setText(name);
        // A null reward shows as "+0".
        reward.setText("+" + (t.reward != null ? t.reward : "0"));

        // The server decides every button state. The client only renders.
        String state = t.button != null ? t.button : "GO";
        // Only SOON dims the button, so every other state is drawn at full opacity.
        button.setAlpha(1f);
        // A null state was turned into "GO" above, which keeps this switch on a String from
        // throwing; any unknown state also falls to the GO styling.
        switch (state) {
            case "CLAIM":
                button.setBackgroundResource(R.drawable.my_task_claim_button);
                buttonText.setText(R.string.my_task_claim);
                break;
            case "CLAIMED":
                button.setBackgroundResource(R.drawable.my_task_claimed_button);
                buttonText.setText(R.string.claimed);
                button.setOnClickListener(null);
                break;
            case "SOON":
                button.setBackgroundResource(R.drawable.my_task_claimed_button);
                // SOON shares the claimed background and is told apart only by the dimming and its
                // label.
                button.setAlpha(0.45f);
                buttonText.setText(R.string.my_task_soon);
                break;
            default: // GO
                button.setBackgroundResource(R.drawable.my_task_go_button);
                buttonText.setText(R.string.go);
                break;
        }
    }
}
