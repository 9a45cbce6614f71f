/*
 * Lets a seller pick a diamond package and submit a deposit request for it. onCreate fetches the
 * package list and the recent deposit history; the packages response also sets paymentNote and
 * paymentFormRequired. Those two fields later decide whether performDepositRequest shows a payment
 * form or submits at once. Tapping a package stores it in selectedPackage and relabels the deposit
 * button, which does nothing until a package is stored. submitDeposit posts the package id with
 * the payment fields and, on success, passes the price and diamond count to
 * Purchases_details_Activity in pending mode, then closes this screen.
 */
package com.calbetro.zagolive.activity.work_center;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.DiamondSellerHistoryAdapter;
import com.calbetro.zagolive.adaptar.DiamondSellerPackageAdapter;
import com.calbetro.zagolive.model.RechargeHistory;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.ApiService;
import com.calbetro.zagolive.network.model.DiamondSellerHistoryResponse;
import com.calbetro.zagolive.network.model.DiamondSellerPackage;
import com.calbetro.zagolive.network.model.DiamondSellerPackagesResponse;
import com.calbetro.zagolive.network.model.VerifyTransactionResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Deposit_Diamond_Activity extends AppCompatActivity {

    private static final String TAG = "Deposit_Diamond_Activity";

    private ImageView backButton, fullHistory;
    private LinearLayout depositDiamondButtonAreaId, seeAllId;
    private TextView depositDiamondButtonId;
    private ProgressBar buttonProgressId;
    private RecyclerView diamondPackagesRV, recentRechargeRV;

    private ApiService apiService;
    private DiamondSellerPackageAdapter packageAdapter;
    private DiamondSellerHistoryAdapter historyAdapter;
    /**
     * Holds at most three recent entries. Each history load replaces it with a fresh list, which
     * is then handed to the adapter.
     */
    private List<RechargeHistory> historyList = new ArrayList<>();
    /**
     * Set by the package grid's click callback and null until the user taps a package. The deposit
     * button checks it before calling performDepositRequest, and submitDeposit reads its id, price
     * and diamond count.
     */
    private DiamondSellerPackage selectedPackage;
    Context context;

    /**
     * Filled from the packages response. An empty or blank value hides the note view in the
     * payment dialog.
     */
    private String paymentNote = "";
    /**
     * Starts true, so the form is shown if the packages call has not returned or has failed. The
     * packages response overwrites it with the server's flag.
     */
    private boolean paymentFormRequired = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_deposit_diamond);

        // Pads the root by the system bar insets, because edge-to-edge drawing lets content run
        // under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // apiService must be set before loadPackages and fetchRecentHistory enqueue their calls on
        // it. initViews must run before clickListener, because the listeners attach to the views
        // it looks up.
        apiService = ApiClient.get(this).getApiService();
        initViews();
        clickListener();
        loadPackages();
        fetchRecentHistory();
    }

    private void initViews() {
        // The click listeners and network callbacks use context for intents and toasts, so it is
        // assigned before any of them is registered.
        context = this;
        backButton = findViewById(R.id.backButtonId);
        fullHistory = findViewById(R.id.fullHistoryId);
        diamondPackagesRV = findViewById(R.id.diamondPackagesRV);
        recentRechargeRV = findViewById(R.id.recentRechargeRV);
        depositDiamondButtonAreaId = findViewById(R.id.depositDiamondButtonAreaId);
        depositDiamondButtonId = findViewById(R.id.depositDiamondButtonId);
        buttonProgressId = findViewById(R.id.buttonProgressId);
        seeAllId = findViewById(R.id.seeAllId);

        diamondPackagesRV.setLayoutManager(new GridLayoutManager(this, 3));
        // Package click handler: it remembers the package and shows its price on the button. A
        // null currency falls back to BDT, and USD is shown with a dollar sign. Any other code
        // reads as 'CODE amount', e.g. USD with price 5 gives 'Deposit Diamonds $5' and BDT with
        // 500 gives 'Deposit Diamonds BDT 500'.
        packageAdapter = new DiamondSellerPackageAdapter(this, item -> {
            selectedPackage = item;
            String cur = item.getCurrencyType() != null ? item.getCurrencyType() : "BDT";
            String price = cur + " " + item.getPriceBdt();
            if (cur.equalsIgnoreCase("USD")) {
                price = "$" + item.getPriceBdt();
            }
            depositDiamondButtonId.setText("Deposit Diamonds " + price);
        });
        diamondPackagesRV.setAdapter(packageAdapter);

        recentRechargeRV.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the empty field list. fetchRecentHistory later passes a new list
        // through updateList rather than adding to this one.
        historyAdapter = new DiamondSellerHistoryAdapter(this, historyList);
        recentRechargeRV.setAdapter(historyAdapter);
    }

    private void clickListener() {
        backButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });
        fullHistory.setOnClickListener(view -> {
            startActivity(new Intent(context, Work_center_deposit_history_Activity.class));
        });
        seeAllId.setOnClickListener(v -> 
            startActivity(new Intent(context, Work_center_deposit_history_Activity.class))
        );
        // Without a selected package the request would have no package id, so the tap only shows a
        // toast.
        depositDiamondButtonAreaId.setOnClickListener(v -> {
            if (selectedPackage == null) {
                Toast.makeText(context, "Please select a package first", Toast.LENGTH_SHORT).show();
                return;
            }
            performDepositRequest();
        });
    }

    private void loadPackages() {
        apiService.getDiamondSellerPackages().enqueue(new Callback<DiamondSellerPackagesResponse>() {
            @Override
            public void onResponse(Call<DiamondSellerPackagesResponse> call, Response<DiamondSellerPackagesResponse> response) {
                // The note and form flag are taken from any non-null body, even when the HTTP
                // status or the success flag is bad. Packages are shown only on a fully successful
                // response.
                if (response.body() != null) {
                    if (response.body().getPaymentNote() != null) {
                        paymentNote = response.body().getPaymentNote();
                    }
                    paymentFormRequired = response.body().isPaymentFormRequired();
                }
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    packageAdapter.setPackages(response.body().getData());
                }
            }
            @Override
            public void onFailure(Call<DiamondSellerPackagesResponse> call, Throwable t) {
                Toast.makeText(context, "Failed to load packages", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchRecentHistory() {
        apiService.getSellerDepositHistory().enqueue(new Callback<DiamondSellerHistoryResponse>() {
            @Override
            public void onResponse(Call<DiamondSellerHistoryResponse> call, Response<DiamondSellerHistoryResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<RechargeHistory> fullList = response.body().getData();
                    if (fullList != null) {
                        // Keeps the first three entries in server order: 10 entries give 3, 2 give
                        // 2, and an empty list leaves the display empty.
                        int limit = Math.min(fullList.size(), 3);
                        // subList is a view of the response list, so it is copied into a new
                        // ArrayList before being stored.
                        historyList = new ArrayList<>(fullList.subList(0, limit));
                        historyAdapter.updateList(historyList);
                    }
                }
            }
            @Override
            public void onFailure(Call<DiamondSellerHistoryResponse> call, Throwable t) {
                Log.e(TAG, "History load error: " + t.getMessage());
            }
        });
    }

    private void performDepositRequest() {
        // When no form is required, the request is sent straight away as Direct Contact with empty
        // account and transaction fields.
        if (!paymentFormRequired) {
            submitDeposit("Direct Contact", "", "");
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_deposit_payment, null);

        TextView  note      = view.findViewById(R.id.paymentNoteId);
        Spinner   method    = view.findViewById(R.id.paymentMethodSpinnerId);
        EditText  account   = view.findViewById(R.id.paymentAccountId);
        EditText  trx       = view.findViewById(R.id.paymentTrxId);

        // Show note if provided
        if (paymentNote != null && !paymentNote.trim().isEmpty()) {
            note.setText(paymentNote);
        } else {
            note.setVisibility(View.GONE);
        }

        // Spinner labels — we need refs to update hints/labels dynamically
        TextView  accountLabel = view.findViewById(R.id.paymentAccountLabelId);
        TextView  trxLabel     = view.findViewById(R.id.paymentTrxLabelId);

        // onItemSelected looks up the chosen name in this array by position, and the selected name
        // is sent to the server as the payment method.
        String[] methods = {"bKash", "Nagad", "Rocket", "Bank Transfer", "Direct Contact"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_spinner_black, methods);
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown_black);
        method.setAdapter(adapter);

        // Dynamic hints — update whenever spinner changes
        method.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                String selected = methods[pos];
                boolean isDirect = "Direct Contact".equals(selected);
                boolean isBank   = "Bank Transfer".equals(selected);

                // Direct Contact: hide account + trx fields entirely
                int vis = isDirect ? View.GONE : View.VISIBLE;
                accountLabel.setVisibility(vis);
                account.setVisibility(vis);
                trxLabel.setVisibility(vis);
                trx.setVisibility(vis);

                // Direct Contact only hides the fields. Returning here leaves the labels and hints
                // as they were for the previous method.
                if (isDirect) return;

                TextView accountLabelTv = accountLabel;
                // Bank Transfer takes free text for the account and reference. bKash, Nagad and
                // Rocket use a phone-number keyboard for the sending number.
                if (isBank) {
                    accountLabelTv.setText(R.string.your_bank_account);
                    account.setHint("e.g. 1053\u20112204\u201188190");
                    account.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                    trxLabel.setText(R.string.bank_reference);
                    trx.setHint("e.g. REF-2026-1108");
                } else {
                    accountLabelTv.setText(R.string.your_sending_number);
                    account.setHint("e.g. 01712345678");
                    account.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
                    trxLabel.setText(R.string.transaction_id);
                    trx.setHint("e.g. 9HX3A7B2K1");
                }
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        // The rounded background is set only when the dialog has a window.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bottom_sheet_bg);

        view.findViewById(R.id.paymentCancelId).setOnClickListener(v -> dialog.dismiss());

        // Values are trimmed before checking, so whitespace-only input counts as empty. For any
        // method except Direct Contact both fields must be filled. The first empty one gets an
        // error taken from a label string, and the dialog stays open.
        view.findViewById(R.id.paymentSubmitId).setOnClickListener(v -> {
            String acctNum = account.getText().toString().trim();
            String trxId   = trx.getText().toString().trim();
            String sel     = (String) method.getSelectedItem();

            if (!"Direct Contact".equals(sel)) {
                if (acctNum.isEmpty()) {
                    account.setError(getString(R.string.your_sending_number));
                    return;
                }
                if (trxId.isEmpty()) {
                    trx.setError(getString(R.string.transaction_id));
                    return;
                }
            }
            // The dialog closes before the network call; from here progress is shown on the main
            // button.
            dialog.dismiss();
            submitDeposit(sel, acctNum, trxId);
        });

        dialog.show();
    }

    private void submitDeposit(String method, String acctNum, String trxId) {
        // Swaps the button text for a spinner while the request runs. Both callbacks swap it back
        // before doing anything else.
        depositDiamondButtonId.setVisibility(View.GONE);
        buttonProgressId.setVisibility(View.VISIBLE);

        apiService.submitSellerDepositRequest(
                selectedPackage.getId(), method, acctNum, trxId)
                .enqueue(new Callback<VerifyTransactionResponse>() {

            @Override
            public void onResponse(Call<VerifyTransactionResponse> call,
                                   Response<VerifyTransactionResponse> response) {
                depositDiamondButtonId.setVisibility(View.VISIBLE);
                buttonProgressId.setVisibility(View.GONE);

                if (response.isSuccessful() && response.body() != null
                        && response.body().isSuccess()) {
                    // The price text is rebuilt with the same currency rule as the package click
                    // handler. Bonus is always '0', which makes the details screen hide its bonus
                    // area. The pending flag switches its titles to the submitted-request wording.
                    Intent intent = new Intent(context, Purchases_details_Activity.class);
                    String cur   = selectedPackage.getCurrencyType() != null
                        ? selectedPackage.getCurrencyType() : "BDT";
                    String price = cur + " " + selectedPackage.getPriceBdt();
                    if (cur.equalsIgnoreCase("USD")) price = "$" + selectedPackage.getPriceBdt();
                    intent.putExtra("price",   price);
                    intent.putExtra("diamonds", String.valueOf(selectedPackage.getDiamonds()));
                    intent.putExtra("bonus",    "0");
                    intent.putExtra("pending",  true);
                    startActivity(intent);
                    // finish removes this screen, so leaving the details screen does not return
                    // here.
                    finish();
                } else {
                    // Uses the server's message when a body exists and a generic text otherwise.
                    String msg = response.body() != null
                            ? response.body().getMessage() : "Submission failed";
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<VerifyTransactionResponse> call, Throwable t) {
                depositDiamondButtonId.setVisibility(View.VISIBLE);
                buttonProgressId.setVisibility(View.GONE);
                Toast.makeText(context, "Network error: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
