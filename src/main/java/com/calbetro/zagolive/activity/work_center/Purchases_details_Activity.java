/*
 * Shows the result of a package purchase or deposit request, using values passed in the launching
 * intent: price text, diamond count, bonus amount and a pending flag. Deposit_Diamond_Activity
 * starts it with pending set and bonus '0'. Each view lookup is null-checked before use. The back
 * button and the return-to-wallet row both just finish the screen.
 */
package com.calbetro.zagolive.activity.work_center;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;

public class Purchases_details_Activity extends AppCompatActivity {

    private TextView myPackagePriceId, diamondValueId, bonusDiamondAmountId;
    private ImageView backButton;
    private LinearLayout returnToWalletId, bonusAreaId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_purchases_details);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        initViews();
        clickListener();
        displayPurchaseData();
    }



    private void initViews() {
        myPackagePriceId = findViewById(R.id.myPackagePriceId);
        diamondValueId = findViewById(R.id.diamondValueId);
        bonusAreaId = findViewById(R.id.bonusAreaId);
        bonusDiamondAmountId = findViewById(R.id.bonusDiamondAmountId);
        returnToWalletId = findViewById(R.id.returnToWalletId);
        backButton = findViewById(R.id.backButtonId);
    }

    private void clickListener() {
        if (returnToWalletId != null) {
            returnToWalletId.setOnClickListener(v -> finish());
        }
        if (backButton != null) {
            backButton.setOnClickListener(v -> finish());
        }
    }

    private void displayPurchaseData() {
        // Handle "Pending" state if requested
        boolean pending = getIntent().getBooleanExtra("pending", false);
        // With pending true, the title and subtitle switch to the submitted-request strings.
        // Without the extra, the layout's own texts stay.
        if (pending) {
            TextView title = findViewById(R.id.successTitleId);
            TextView subtitle = findViewById(R.id.successSubtitleId);
            if (title != null) title.setText(R.string.request_submitted);
            if (subtitle != null) subtitle.setText(R.string.request_pending_note);
        }

        String price = getIntent().getStringExtra("price");
        String diamonds = getIntent().getStringExtra("diamonds");
        String bonusDiamonds = getIntent().getStringExtra("bonus");
        // A missing price shows empty text, and missing diamonds show '0'.
        if (myPackagePriceId != null) myPackagePriceId.setText(price != null ? price : "");
        if (diamondValueId != null) diamondValueId.setText(diamonds != null ? diamonds : "0");

        // The bonus row appears only for a value that is not blank and not '0' after trimming;
        // '0', ' ', an empty string or a missing extra hide it. The shown text puts the untrimmed
        // value after the bonus label and a colon.
        if (bonusDiamonds != null && !bonusDiamonds.trim().isEmpty() && !bonusDiamonds.trim().equals("0")) {
            if (bonusAreaId != null) bonusAreaId.setVisibility(View.VISIBLE);
            if (bonusDiamondAmountId != null) bonusDiamondAmountId.setText(getString(R.string.bonus)+": "+ bonusDiamonds);
        } else {
            if (bonusAreaId != null) bonusAreaId.setVisibility(View.GONE);
        }
    }
}
