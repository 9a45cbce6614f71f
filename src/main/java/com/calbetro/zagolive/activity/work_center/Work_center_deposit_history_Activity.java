package com.calbetro.zagolive.activity.work_center;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiService;
import com.calbetro.zagolive.network.model.DiamondSellerHistoryResponse;

import retrofit2.Call;

/** The seller's deposit (stock purchase) history; the same list as the recharge history. */
public class Work_center_deposit_history_Activity extends Work_center_Recharge_histoy_Activity {

    @Override
    protected Call<DiamondSellerHistoryResponse> request(ApiService api) {
        return api.getSellerDepositHistory();
    }

    @Override
    protected int title() {
        return R.string.deposit_history;
    }
}
