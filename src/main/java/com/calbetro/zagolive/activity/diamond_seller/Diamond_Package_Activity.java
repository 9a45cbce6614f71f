/*
 * Lists diamond packages in a three-column grid for one payment method, taken from the intent
 * extra. onCreate sets the header from the method, wires the buttons, and starts the summary and
 * package requests, which are independent and may return in either order. A package reply fills
 * Adapter and preselects the first package. Its payable price then goes on the recharge button,
 * and showList swaps the shimmer for either the grid or the no-data area. Tapping a card moves the
 * selection and updates the price. The recharge button only shows the coming-soon toast. Adapter
 * and Holder are inner classes so that Holder can reach the activity's adapter, money and
 * showPrice.
 */
package com.calbetro.zagolive.activity.diamond_seller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.TopUpApi;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Diamond package grid for one payment method. The method is passed in the
 * intent extra {@link #EXTRA_METHOD} and sets the header icon and title.
 */
public class Diamond_Package_Activity extends AppCompatActivity {

    /**
     * Intent extra key whose value is one of the METHOD_ constants.
     */
    public static final String EXTRA_METHOD = "method";
    public static final String METHOD_CARD = "CARD";
    public static final String METHOD_GOOGLE = "GOOGLE";
    /**
     * Of the screens shown, no caller passes this value, but showMethod handles it.
     */
    public static final String METHOD_SELLER = "SELLER";

    private TopUpApi api;
    private TextView balance;
    private TextView lastRecharge;
    private TextView methodName;
    private TextView rechargeText;
    private View rechargeButton;
    private ShimmerFrameLayout shimmer;
    private View noData;
    private RecyclerView list;

    /**
     * The one adapter instance. Holder's click handler refers to it directly to change the
     * selection.
     */
    private final Adapter adapter = new Adapter();

    public static void open(Context c, String method) {
        // Diamond_Activity calls this with itself as the context and a method constant.
        c.startActivity(new Intent(c, Diamond_Package_Activity.class).putExtra(EXTRA_METHOD, method));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_diamond_package);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        api = ApiClient.get(this).create(TopUpApi.class);
        balance = findViewById(R.id.diamondBalanceTVId);
        lastRecharge = findViewById(R.id.myLastRechargeTVId);
        methodName = findViewById(R.id.bakingNameTitleId);
        rechargeText = findViewById(R.id.rechargeTVId);
        rechargeButton = findViewById(R.id.rechargeButtonAreaId);
        shimmer = findViewById(R.id.shimmerLayout);
        noData = findViewById(R.id.noDataAreaId);
        list = findViewById(R.id.diamondPackagesRecyclerView);

        // A missing extra gives null, which showMethod treats as the card method.
        String method = getIntent().getStringExtra(EXTRA_METHOD);
        showMethod(method);

        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());
        findViewById(R.id.historyId).setOnClickListener(v ->
                startActivity(new Intent(this, Diamond_History_Activity.class)));

        list.setLayoutManager(new GridLayoutManager(this, 3));
        list.setAdapter(adapter);
        rechargeButton.setOnClickListener(v -> recharge());

        // The two requests run in parallel. The summary fills only the header, and packages fill
        // the grid and the recharge button.
        loadSummary();
        loadPackages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shimmer is started on each resume and keeps running until showList stops and hides
        // it once the packages reply.
        shimmer.startShimmer();
    }

    private void showMethod(String method) {
        android.widget.ImageView icon = findViewById(R.id.bakingIconId);
        if (METHOD_GOOGLE.equals(method)) {
            icon.setImageResource(R.drawable.google_pay);
            methodName.setText(R.string.google_play);
        } else if (METHOD_SELLER.equals(method)) {
            icon.setImageResource(R.drawable.diamond_seller_icon);
            methodName.setText(R.string.diamond_seller);
        } else {
            icon.setImageResource(R.drawable.visa_master_card);
            methodName.setText(R.string.visa_master_card);
        }
    }

    private void loadSummary() {
        api.summary().enqueue(new Callback<TopUpApi.Summary>() {
            @Override public void onResponse(Call<TopUpApi.Summary> call, Response<TopUpApi.Summary> response) {
                if (isFinishing() || response.body() == null) return;
                TopUpApi.Summary s = response.body();
                balance.setText(NumberFormat.getInstance(Locale.getDefault()).format(s.diamonds));
                if (lastRecharge == null) return; // skip when the layout has no such view
                if (s.lastRecharge == null) {
                    lastRecharge.setVisibility(View.GONE);
                } else {
                    lastRecharge.setVisibility(View.VISIBLE);
                    // Uses the same format as Diamond_Activity, with money() building the
                    // currency-prefixed amount.
                    lastRecharge.setText(getString(R.string.last_recharge_fmt,
                            Numbers.compact(s.lastRecharge.diamonds), money(s.lastRecharge.currency, s.lastRecharge.amount)));
                }
            }
            @Override public void onFailure(Call<TopUpApi.Summary> call, Throwable t) { }
        });
    }

    private void loadPackages() {
        api.packages().enqueue(new Callback<TopUpApi.PackagesResponse>() {
            @Override public void onResponse(Call<TopUpApi.PackagesResponse> call, Response<TopUpApi.PackagesResponse> response) {
                if (isFinishing()) return;
                TopUpApi.PackagesResponse body = response.body();
                if (body == null) {
                    // A null body, as for a non-2xx reply, shows the no-data area and hides the
                    // recharge button.
                    showList(false);
                    return;
                }
                // replace resets the selection, so select(0) below has no old row to refresh.
                adapter.replace(body.packages);
                // Preselect the first package.
                if (adapter.getItemCount() > 0) {
                    adapter.select(0);
                    showPrice(adapter.items.get(0));
                }
                // The grid appears only with at least one package. An empty list falls to the
                // no-data state.
                showList(adapter.getItemCount() > 0);
            }
            @Override public void onFailure(Call<TopUpApi.PackagesResponse> call, Throwable t) {
                if (isFinishing()) return;
                showList(false);
            }
        });
    }

    /**
     * Ends the loading state for both success and failure. The recharge button is hidden whenever
     * there is nothing to select.
     */
    private void showList(boolean any) {
        shimmer.stopShimmer();
        shimmer.setVisibility(View.GONE);
        list.setVisibility(any ? View.VISIBLE : View.GONE);
        noData.setVisibility(any ? View.GONE : View.VISIBLE);
        rechargeButton.setVisibility(any ? View.VISIBLE : View.GONE);
    }

    private void showPrice(TopUpApi.Package p) {
        // The discount price is used only when it is non-null and strictly below the list price.
        // Price 10 with discount 8 pays 8; with discount 12 it pays 10.
        double payable = p.discountPrice != null && p.discountPrice < p.price ? p.discountPrice : p.price;
        rechargeText.setText(getString(R.string.recharge_amount_fmt, money(p.currency, payable)));
    }

    private String money(String currency, double amount) {
        // A null or empty currency gets no prefix, so only the locale-formatted number is shown.
        return (currency == null || currency.isEmpty() ? "" : currency + " ")
                + NumberFormat.getInstance(Locale.getDefault()).format(amount);
    }

    private void recharge() {
        // Without a selection the tap does nothing. After a successful load the first package is
        // already selected.
        if (adapter.selected == RecyclerView.NO_POSITION) return;
        // Payment is not available yet.
        Diamond_Activity.comingSoon(this);
    }

    // ---------------------------------------------------------------- adapter

    private class Adapter extends RecyclerView.Adapter<Holder> {
        private final List<TopUpApi.Package> items = new ArrayList<>();
        /**
         * Index of the selected package in items, or NO_POSITION when none is selected.
         */
        private int selected = RecyclerView.NO_POSITION;

        void replace(List<TopUpApi.Package> packages) {
            items.clear();
            // A null package list leaves the grid empty instead of failing.
            if (packages != null) items.addAll(packages);
            selected = RecyclerView.NO_POSITION;
            notifyDataSetChanged();
        }

        void select(int position) {
            int was = selected;
            selected = position;
            // Rebinds the previously selected row and the new one, so exactly one card shows the
            // selected look.
            if (was != RecyclerView.NO_POSITION) notifyItemChanged(was);
            notifyItemChanged(position);
        }

        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_diamond_package, parent, false));
        }

        @Override public void onBindViewHolder(Holder h, int position) {
            // The selected state is derived from the position at bind time, so recycled holders
            // pick up the right look.
            h.bind(items.get(position), position == selected);
        }

        @Override public int getItemCount() { return items.size(); }
    }

    private class Holder extends RecyclerView.ViewHolder {
        private final View card;
        private final TextView diamonds;
        private final TextView price;
        private final TextView oldPrice;
        private final View oldPriceArea;
        private final TextView hook;
        private final View hookArea;
        private final View selectButton;
        private final TextView selectText;
        private final ImageView icon;

        Holder(View v) {
            super(v);
            card = v.findViewById(R.id.mainLayoutId);
            diamonds = v.findViewById(R.id.diamondAmountTVId);
            price = v.findViewById(R.id.afterDiscountPriceTVId);
            oldPrice = v.findViewById(R.id.discountPriceTVId);
            oldPriceArea = v.findViewById(R.id.discountPriceAreaId);
            hook = v.findViewById(R.id.hookTextTVId);
            hookArea = v.findViewById(R.id.hookTextAreaId);
            selectButton = v.findViewById(R.id.selectButtonId);
            selectText = v.findViewById(R.id.selectTextTVId);
            icon = v.findViewById(R.id.packageIconIV);
        }

        void bind(TopUpApi.Package p, boolean isSelected) {
            // Shows the base and bonus diamonds as one compacted total, so 100 plus 10 bonus goes
            // to Numbers.compact(110).
            diamonds.setText(Numbers.compact(p.diamonds + p.bonusDiamonds));
            NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());

            // Uses the same rule as showPrice, so the card and the recharge button agree on the
            // payable amount.
            boolean discounted = p.discountPrice != null && p.discountPrice < p.price;
            price.setText(Diamond_Package_Activity.this.money(p.currency,
                    discounted ? p.discountPrice : p.price));
            oldPriceArea.setVisibility(discounted ? View.VISIBLE : View.GONE);
            // The old price is formatted as a bare number without the currency.
            if (discounted) oldPrice.setText(fmt.format(p.price));

            boolean hasHook = p.hookText != null && !p.hookText.isEmpty();
            hookArea.setVisibility(hasHook ? View.VISIBLE : View.GONE);
            if (hasHook) hook.setText(p.hookText);

            if (p.icon != null && !p.icon.isEmpty()) {
                // Glide shows the placeholder until the icon URL loads.
                Glide.with(icon).load(p.icon)
                        .placeholder(R.drawable.red_color_diamond_icon)
                        .into(icon);
            } else {
                // Clearing cancels any load still pending from a previous row on this recycled
                // holder before the default icon is set.
                Glide.with(icon).clear(icon);
                icon.setImageResource(R.drawable.red_color_diamond_icon);
            }

            // Both backgrounds and the label are set in every case, because holders are reused
            // across selected and unselected rows.
            card.setBackgroundResource(isSelected
                    ? R.drawable.wallet_item_selected_bg
                    : R.drawable.wallet_item_deselected_bg);
            selectButton.setBackgroundResource(isSelected
                    ? R.drawable.recharge_bdt_bg
                    : R.drawable.decor_use_card_border);
            selectText.setText(isSelected ? R.string.selected : R.string.select);

            itemView.setOnClickListener(v -> {
                // getBindingAdapterPosition gives the row's current position when clicked. The
                // captured package p then sets the price.
                adapter.select(getBindingAdapterPosition());
                Diamond_Package_Activity.this.showPrice(p);
            });
        }
    }
}
