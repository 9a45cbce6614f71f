/*
 * Fetches the whole task list, keeps the tasks that shows() accepts and builds one row per task in
 * a plain LinearLayout, with title, progress, reward and a state button. Subclasses change only
 * shows(), so every tab reuses the same loading, row and claim code. Claiming a task posts its key
 * and then reloads the full list, so the rows reflect the server's answer rather than a local
 * change.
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

import androidx.fragment.app.Fragment;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.TaskApi;
import com.bumptech.glide.Glide;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Daily tab of the regular rewards: the tasks that repeat daily, with progress, reward and a claim
 * button. The Live, Party, PK mission and Fan club tabs are this list with their own filter.
 */
public class Regular_Daily_Fragment extends Fragment {

    /**
     * Created in onCreateView before load() runs; load() and claim() both depend on it.
     */
    private TaskApi api;
    private LinearLayout list;
    private TextView empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_regular__daily_, container, false);
        api = ApiClient.get(requireContext()).create(TaskApi.class);
        list = view.findViewById(R.id.regularTaskListId);
        empty = view.findViewById(R.id.regularEmptyId);
        load();
        return view;
    }

    /** Whether this tab lists the task. */
    protected boolean shows(TaskApi.Task t) {
        // Only tasks whose repeat is exactly "DAILY" show; a null repeat does not match.
        return "DAILY".equals(t.repeat);
    }

    private void load() {
        api.list().enqueue(new Callback<TaskApi.TasksResponse>() {
            @Override public void onResponse(Call<TaskApi.TasksResponse> c, Response<TaskApi.TasksResponse> r) {
                if (!isAdded()) return;
                // An unsuccessful response or an empty body keeps the rows already shown and only
                // shows a toast.
                if (r.isSuccessful() && r.body() != null) bind(r.body());
                else toast(getString(R.string.something_went_wrong));
            }
            @Override public void onFailure(Call<TaskApi.TasksResponse> c, Throwable t) {
                if (isAdded()) toast(getString(R.string.no_internet));
            }
        });
    }

    private void bind(TaskApi.TasksResponse data) {
        // Rows are rebuilt from scratch on every load, so a reload after a claim never duplicates
        // them.
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // A disabled feature lists nothing.
        if (data.enabled && data.tasks != null) {
            for (TaskApi.Task t : data.tasks) {
                if (!shows(t)) continue;
                View row = inflater.inflate(R.layout.item_my_task, list, false);
                bindRow(row, t);
                list.addView(row);
            }
        }
        // The empty view follows the rows actually added, so a list whose tasks are all filtered
        // out also counts as empty.
        empty.setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void bindRow(View row, TaskApi.Task t) {
        ImageView icon = row.findViewById(R.id.taskIconId);
        View button = row.findViewById(R.id.taskButtonId);
        TextView buttonText = row.findViewById(R.id.taskButtonTextId);
        Glide.with(this).load(t.iconUrl).placeholder(R.drawable.my_task_semple_image_1)
                .error(R.drawable.my_task_semple_image_1).into(icon);
        // The task key stands in when the title is missing; a target above 1 then appends
        // progress, e.g. progress 5 of target 3 reads "(3/3)", while target 1 appends nothing.
        String name = t.title != null ? t.title : t.key;
        // "Name (1/3)" for multi-step tasks, progress capped at the target.
        if (t.target > 1) name = name + " (" + Math.min(t.progress, t.target) + "/" + t.target + ")";
        ((TextView) row.findViewById(R.id.taskTitleId)).setText(name);
        ((TextView) row.findViewById(R.id.taskRewardId)).setText("+" + (t.reward != null ? t.reward : "0"));

        // The server decides the state; only a claimable task acts here.
        String state = t.button != null ? t.button : "GO";
        // Only a CLAIM row gets a click listener; GO, CLAIMED and any other state, including a
        // missing one treated as GO, stay without one, and an unknown state gets the GO look.
        button.setOnClickListener(null);
        if ("CLAIM".equals(state)) {
            button.setBackgroundResource(R.drawable.my_task_claim_button);
            buttonText.setText(R.string.my_task_claim);
            button.setOnClickListener(v -> claim(t));
        } else if ("CLAIMED".equals(state)) {
            button.setBackgroundResource(R.drawable.my_task_claimed_button);
            buttonText.setText(R.string.claimed);
        } else {
            button.setBackgroundResource(R.drawable.my_task_go_button);
            buttonText.setText(R.string.go);
        }
    }

    private void claim(TaskApi.Task t) {
        // The claim is sent by task key; it counts as done only when the response is successful
        // and the body's success flag is set.
        api.claim(t.key).enqueue(new Callback<TaskApi.ClaimResponse>() {
            @Override public void onResponse(Call<TaskApi.ClaimResponse> c, Response<TaskApi.ClaimResponse> r) {
                if (!isAdded()) return;
                if (r.isSuccessful() && r.body() != null && r.body().success) {
                    // The toast shows the reward from the claim response, or "0" when it is
                    // missing.
                    toast(getString(R.string.my_task_claimed_toast, r.body().reward != null ? r.body().reward : "0"));
                } else {
                    toast(getString(R.string.my_task_not_ready));
                }
                // Reloaded either way, so the row shows the server's state.
                load();
            }
            @Override public void onFailure(Call<TaskApi.ClaimResponse> c, Throwable t) {
                // A network failure does not reload, so the row keeps its CLAIM button and can be
                // tapped again.
                if (isAdded()) toast(getString(R.string.no_internet));
            }
        });
    }

    private void toast(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }
}
