/*
 * Placeholder screen that shows a short toast naming SVIP Privileges and finishes immediately, so
 * it never sets a layout.
 */
package com.calbetro.zagolive.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SVIP_Previlege extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "SVIP Privileges — শীঘ্রই আসছে", Toast.LENGTH_SHORT).show();
        finish();
    }
}
