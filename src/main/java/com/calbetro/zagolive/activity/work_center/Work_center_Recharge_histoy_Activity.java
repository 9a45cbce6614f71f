/*
 * Loads one of the seller's history lists from the server and shows it in a RecyclerView. An empty
 * message takes the place of the list when there is nothing to show. onCreate asks request() for
 * the call and title() for the heading, so a subclass such as the deposit history changes only
 * those two hooks and reuses the rest of the screen.
 */
package com.calbetro.zagolive.activity.work_center;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.DiamondSellerHistoryAdapter;
import com.calbetro.zagolive.model.RechargeHistory;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.ApiService;
import com.calbetro.zagolive.network.model.DiamondSellerHistoryResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The seller's full recharge history (every user recharge, newest first as the server sends). */
public class Work_center_Recharge_histoy_Activity extends AppCompatActivity {

    private RecyclerView list;
    private TextView empty;
    private DiamondSellerHistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_work_center_recharge_histoy);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ((TextView) findViewById(R.id.historyTitleId)).setText(title());
        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());
        empty = findViewById(R.id.emptyTextId);
        list = findViewById(R.id.historyListId);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty and is filled once the response arrives.
        adapter = new DiamondSellerHistoryAdapter(this, new ArrayList<>());
        list.setAdapter(adapter);

        request(ApiClient.get(this).getApiService()).enqueue(new Callback<DiamondSellerHistoryResponse>() {
            @Override public void onResponse(Call<DiamondSellerHistoryResponse> c, Response<DiamondSellerHistoryResponse> r) {
                if (isFinishing()) return;
                // A failed HTTP status, a reply with success unset, or missing data all become an
                // empty list, so every one of them ends in the empty message through the same
                // path.
                List<RechargeHistory> rows = r.isSuccessful() && r.body() != null && r.body().isSuccess()
                        && r.body().getData() != null ? r.body().getData() : new ArrayList<>();
                adapter.updateList(rows);
                showEmpty(rows.isEmpty());
            }
            @Override public void onFailure(Call<DiamondSellerHistoryResponse> c, Throwable t) {
                // A network failure shows the empty message rather than a separate error.
                if (!isFinishing()) showEmpty(true);
            }
        });
    }

    /** No limit: the whole history. */
    protected Call<DiamondSellerHistoryResponse> request(ApiService api) {
        return api.getDiamondSellerHistory(null);
    }

    protected int title() {
        return R.string.recharge_history;
    }

    /**
     * Exactly one of the message and the list is visible after each call.
     */
    private void showEmpty(boolean none) {
        empty.setVisibility(none ? View.VISIBLE : View.GONE);
        list.setVisibility(none ? View.GONE : View.VISIBLE);
    }
}
