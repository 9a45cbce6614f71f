/*
 * Loads the supporters of one user for one period and shows them, ending every outcome in show().
 * The user and period come from the arguments written by newInstance. The loader spinner is
 * visible only while a request is out. A missing user id, a failure and a non-2xx reply all reach
 * the same empty state. When data arrives, the response's top rows fill fixed slots and its list
 * field goes to the adapter.
 */
package com.calbetro.zagolive.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.people.SupporterAdapter;
import com.calbetro.zagolive.people.SupporterBinder;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One supporters list for a user and period: the top three in their own slots,
 * the rest in a list below.
 */
public class SupporterListFragment extends Fragment {
    private static final String ARG_USER = "user_id";
    private static final String ARG_PERIOD = "period";

    private String userId, period;
    private SupporterAdapter adapter;
    private View scroll, loader, empty, first, second, third;

    /**
     * Keeps the values in the fragment arguments rather than in fields, so they survive when the
     * system recreates the fragment.
     */
    public static SupporterListFragment newInstance(@NonNull String userId, @NonNull String period) {
        SupporterListFragment f = new SupporterListFragment();
        Bundle b = new Bundle();
        b.putString(ARG_USER, userId);
        b.putString(ARG_PERIOD, period);
        f.setArguments(b);
        return f;
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_supporter_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        userId = args.getString(ARG_USER);
        // Falls back to "daily" only when the key is absent.
        period = args.getString(ARG_PERIOD, "daily");

        scroll = view.findViewById(R.id.spScrollId);
        loader = view.findViewById(R.id.spLoaderId);
        empty = view.findViewById(R.id.spEmptyId);
        first = view.findViewById(R.id.spFirstId);
        second = view.findViewById(R.id.spSecondId);
        third = view.findViewById(R.id.spThirdId);

        // The adapter must exist before load(), since show() calls adapter.set on every path.
        RecyclerView list = view.findViewById(R.id.spListId);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new SupporterAdapter();
        list.setAdapter(adapter);

        load();
    }

    private void load() {
        // A null or empty user id skips the network and goes straight to the empty state.
        if (userId == null || userId.isEmpty()) { show(null); return; }
        loader.setVisibility(View.VISIBLE);
        ApiClient.get(requireContext()).auth().getSupporters(userId, period)
                .enqueue(new Callback<ApiModels.SupportersResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<ApiModels.SupportersResponse> call,
                                           @NonNull Response<ApiModels.SupportersResponse> res) {
                        // The reply can arrive after the fragment has left its activity. In that
                        // case nothing is touched, because requireContext and the views would no
                        // longer be valid.
                        if (!isAdded()) return;
                        // A non-2xx reply is passed on as null, so it looks the same as a failure.
                        show(res.isSuccessful() ? res.body() : null);
                    }

                    @Override
                    public void onFailure(@NonNull Call<ApiModels.SupportersResponse> call, @NonNull Throwable t) {
                        if (!isAdded()) return;
                        show(null);
                    }
                });
    }

    private void show(ApiModels.SupportersResponse data) {
        loader.setVisibility(View.GONE);
        List<ApiModels.SupporterRow> top = data == null ? null : data.top;
        // Emptiness is judged by the top rows alone. An empty top hides everything, even when the
        // list field has rows.
        boolean none = top == null || top.isEmpty();
        empty.setVisibility(none ? View.VISIBLE : View.GONE);
        scroll.setVisibility(none ? View.GONE : View.VISIBLE);
        if (none) { adapter.set(null); return; }

        // Slots are filled by index and any extra slot is cleared. With two top rows, first and
        // second are bound and third is cleared. The clearing also removes data left over from an
        // earlier bind.
        View[] slots = {first, second, third};
        for (int i = 0; i < slots.length; i++) {
            if (i < top.size()) SupporterBinder.bind(slots[i], top.get(i));
            else SupporterBinder.clear(slots[i]);
        }
        // The list is passed as received and may be null, just as in the empty branch.
        adapter.set(data.list);
    }
}
