package com.calbetro.zagolive.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * VIP Send Gift entrypoint without a UI; it simply finishes.
 */
public class Vip_send_gift_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Finishes in onCreate, so no screen is ever shown.
        super.onCreate(savedInstanceState);
        // Nothing to show.
        finish();
    }
}
