/*
 * Lets a seller look up a user, pick a diamond package and sell it to that user, while listing the
 * seller's most recent sales. onCreate binds the views, then starts two independent loads: the
 * recent sale history and the package list. A search fills the profile card and stores the target
 * id and name. Tapping a package card records selectedPackage and shows the action bar. The
 * recharge button checks both, asks for confirmation and posts the sale; on success it reloads the
 * history and searches the same user again so the credit figure refreshes.
 */
package com.calbetro.zagolive.activity.work_center;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.DiamondSellerHistoryAdapter;
import com.calbetro.zagolive.model.RechargeHistory;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.ApiService;
import com.calbetro.zagolive.network.TopUpApi;
import com.calbetro.zagolive.network.model.DiamondSellerHistoryResponse;
import com.calbetro.zagolive.network.model.DiamondSellerRechargeRequest;
import com.calbetro.zagolive.network.model.DiamondSellerRechargeResponse;
import com.calbetro.zagolive.network.model.SearchUserItem;
import com.calbetro.zagolive.network.model.SearchUserResponse;
import com.calbetro.zagolive.utils.ConfirmDialog;
import com.calbetro.zagolive.utils.CountryUtils;
import com.calbetro.zagolive.utils.Numbers;
import com.calbetro.zagolive.utils.SvgImage;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Work_center_diamond_recharge_Activity extends AppCompatActivity {
    private ApiService apiService;
    private TopUpApi topUpApi;
    private DiamondSellerHistoryAdapter historyAdapter;
    /**
     * Handed to the history adapter at construction; fetchRecentHistory later replaces this
     * reference with the server list and passes the new list to the adapter through updateList.
     */
    private List<RechargeHistory> historyList = new ArrayList<>();

    // UI components
    private ImageView backBtn;
    private EditText searchETId;
    private View searchButtonId;
    private TextView buttonTextId;
    private ProgressBar progressBarId;

    private LinearLayout userSearchItemContainer;
    private CircleImageView userProfileImgId;
    private TextView userProfileNameId;
    private ImageView userProfilecountryFlagId;
    private TextView userIDTV;
    private TextView diamondValueId; // Reusing this for credits
    
    private View packageSectionAreaId;
    private TextView packageCountTV;
    private ProgressBar packageProgressBar;
    private RecyclerView packageRV;

    private View rechargeActionBar;
    private TextView selectedPackageNameTV;
    private TextView selectedPackageDiamondsTV;
    private TextView selectedPackagePriceTV;
    private View rechargeButtonId;
    private TextView buttonTextRSearchId;
    private ProgressBar progressBarRSearchId;

    private View seeAllId;
    private RecyclerView recentRechargeRV;

    private final static ExecutorService SVG_LOADER = Executors.newFixedThreadPool(2);
    private final static Map<String, Drawable> SVG_CACHE = new ConcurrentHashMap<>();

    /**
     * An empty string means no user is chosen; confirmAndRecharge and performRecharge test isEmpty
     * on it, so it is reset to "" rather than null on every new search.
     */
    private String currentTargetUserId = "";
    private String currentTargetUserName = "";
    /**
     * Null means no package is chosen; cleared at the start of each search and after a successful
     * sale, set only by onPackageSelected.
     */
    private TopUpApi.Package selectedPackage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_work_center_diamond_recharge);
        // With edge-to-edge enabled the root layout draws behind the status and navigation bars,
        // so the system-bar insets are applied as padding to keep content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Both clients come from the same ApiClient: apiService handles search, sale and history,
        // topUpApi handles the package list.
        apiService = ApiClient.get(this).getApiService();
        topUpApi = ApiClient.get(this).create(TopUpApi.class);

        // initViews must run first: setupListeners attaches to the views it finds, and
        // loadPackages uses the packageAdapter and progress bar it creates.
        initViews();
        setupListeners();
        fetchRecentHistory();
        loadPackages();
    }

    private void initViews() {
        backBtn = findViewById(R.id.backButtonId);
        searchETId = findViewById(R.id.searchETId);
        searchButtonId = findViewById(R.id.searchButtonId);
        buttonTextId = findViewById(R.id.buttonTextId);
        progressBarId = findViewById(R.id.progressBarId);

        userSearchItemContainer = findViewById(R.id.userSearchItemContainer);
        userProfileImgId = findViewById(R.id.userProfileImgId);
        userProfileNameId = findViewById(R.id.userProfileNameId);
        userProfilecountryFlagId = findViewById(R.id.userProfilecountryFlagId);
        userIDTV = findViewById(R.id.userIDTV);
        diamondValueId = findViewById(R.id.diamondValueId);

        packageSectionAreaId = findViewById(R.id.packageSectionAreaId);
        packageCountTV = findViewById(R.id.packageCountTV);
        packageProgressBar = findViewById(R.id.packageProgressBar);
        packageRV = findViewById(R.id.packageRV);

        rechargeActionBar = findViewById(R.id.rechargeActionBar);
        selectedPackageNameTV = findViewById(R.id.selectedPackageNameTV);
        selectedPackageDiamondsTV = findViewById(R.id.selectedPackageDiamondsTV);
        selectedPackagePriceTV = findViewById(R.id.selectedPackagePriceTV);
        rechargeButtonId = findViewById(R.id.rechargeButtonId);
        buttonTextRSearchId = findViewById(R.id.buttonTextRSearchId);
        progressBarRSearchId = findViewById(R.id.progressBarRSearchId);

        seeAllId = findViewById(R.id.seeAllId);
        recentRechargeRV = findViewById(R.id.recentRechargeRV);
        recentRechargeRV.setLayoutManager(new LinearLayoutManager(this));
        // The history adapter starts with the empty historyList and is refilled when
        // fetchRecentHistory returns.
        historyAdapter = new DiamondSellerHistoryAdapter(this, historyList);
        recentRechargeRV.setAdapter(historyAdapter);

        // Packages are shown three per row.
        packageRV.setLayoutManager(new GridLayoutManager(this, 3));
        packageAdapter = new PackageAdapter();
        packageRV.setAdapter(packageAdapter);

        // Both sections stay hidden until a user has been found (packages) and a package has been
        // tapped (action bar).
        packageSectionAreaId.setVisibility(View.GONE);
        rechargeActionBar.setVisibility(View.GONE);
    }

    private void setupListeners() {
        backBtn.setOnClickListener(v -> onBackPressed());

        searchButtonId.setOnClickListener(v -> {
            // The query is trimmed, and a blank query is rejected with a toast before any request
            // is sent.
            String query = searchETId.getText().toString().trim();
            if (query.isEmpty()) {
                Toast.makeText(this, "Enter name or ID to search", Toast.LENGTH_SHORT).show();
                return;
            }
            performSearch(query);
        });

        // The recharge button never posts directly; it always goes through the checks and the
        // confirmation dialog.
        rechargeButtonId.setOnClickListener(v -> confirmAndRecharge());

        // Click on user item to reveal packages
        userSearchItemContainer.setOnClickListener(v -> {
            packageSectionAreaId.setVisibility(View.VISIBLE);
        });

        // Opens the full history screen; this screen shows only the latest few entries.
        seeAllId.setOnClickListener(v -> {
            startActivity(new Intent(this, Work_center_Recharge_histoy_Activity.class));
        });
    }

    /**
     * Resets all visible sections and the stored user and package before the request, so a user or
     * package left from an earlier search cannot be recharged while the new search is pending or
     * after it finds nobody.
     */
    private void performSearch(String query) {
        buttonTextId.setVisibility(View.GONE);
        progressBarId.setVisibility(View.VISIBLE);
        userSearchItemContainer.setVisibility(View.GONE);
        packageSectionAreaId.setVisibility(View.GONE);
        rechargeActionBar.setVisibility(View.GONE);
        currentTargetUserId = "";
        currentTargetUserName = "";
        selectedPackage = null;

        apiService.searchUsers(query).enqueue(new Callback<SearchUserResponse>() {
            @Override
            public void onResponse(Call<SearchUserResponse> call, Response<SearchUserResponse> response) {
                // The response can arrive after the user has left the screen, so view updates are
                // skipped once the activity is finishing or destroyed.
                if (isFinishing() || isDestroyed()) return;
                buttonTextId.setVisibility(View.VISIBLE);
                progressBarId.setVisibility(View.GONE);
                // Success needs an HTTP success code, a body and the body's own success flag; only
                // the first match is shown, so if a query matches three users only dataList.get(0)
                // can be recharged.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<SearchUserItem> dataList = response.body().getData();
                    if (dataList != null && !dataList.isEmpty()) {
                        SearchUserItem firstUser = dataList.get(0);
                        displayUserProfile(firstUser);
                    } else {
                        Toast.makeText(Work_center_diamond_recharge_Activity.this, "User not found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Work_center_diamond_recharge_Activity.this, "Search failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SearchUserResponse> call, Throwable t) {
                // Restores the search button and reports the exception message; the target user
                // stays empty from the reset above.
                buttonTextId.setVisibility(View.VISIBLE);
                progressBarId.setVisibility(View.GONE);
                Toast.makeText(Work_center_diamond_recharge_Activity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void displayUserProfile(SearchUserItem userDataWrapper) {
        // If either nested part is missing the card stays hidden and currentTargetUserId stays
        // empty, so recharge remains blocked.
        if (userDataWrapper.getUsers() == null || userDataWrapper.getUserProfile() == null) return;

        // The internal user id is what the sale request sends; the display id is only shown in the
        // card.
        currentTargetUserId = userDataWrapper.getUsers().getUserId();
        currentTargetUserName = userDataWrapper.getUserProfile().getName();

        userProfileNameId.setText(currentTargetUserName);
        userIDTV.setText(getString(R.string.id_prefix, userDataWrapper.getUsers().getDisplayId()));
        // Credits arrive as a double and are truncated to long before compact formatting, so
        // 1234.9 is formatted as 1234.
        double credits = userDataWrapper.getUsers().getCredits();
        diamondValueId.setText(Numbers.compact((long) credits));

        String profileImg = userDataWrapper.getUserProfile().getProfileImgFullUrl();
        if (profileImg != null && !profileImg.isEmpty()) {
            Glide.with(this).load(profileImg).placeholder(R.drawable.sample_profile_img).into(userProfileImgId);
        } else {
            userProfileImgId.setImageResource(R.drawable.sample_profile_img);
        }

        String country = userDataWrapper.getUserProfile().getCountry();
        String countryCode = CountryUtils.getCountryCode(country);
        // A flag is shown only when the country is non-blank, a code was resolved, and the code is
        // not "un"; otherwise the flag view is hidden.
        if (country != null && !country.trim().isEmpty() && countryCode != null && !countryCode.trim().isEmpty() && !"un".equalsIgnoreCase(countryCode)) {
            userProfilecountryFlagId.setVisibility(View.VISIBLE);
            // The flag URL is built from the lowercased country code, so "BD" becomes "bd.svg".
            String url = "https://hatscripts.github.io/circle-flags/flags/" + countryCode.toLowerCase() + ".svg";
            loadSvgFromUrl(url, userProfilecountryFlagId);
        } else {
            userProfilecountryFlagId.setVisibility(View.GONE);
        }

        userSearchItemContainer.setVisibility(View.VISIBLE);
        packageSectionAreaId.setVisibility(View.VISIBLE); // show packages directly
        // Packages load once in onCreate; if that load failed or returned nothing, finding a user
        // retries it.
        if (packageAdapter.getItemCount() == 0) {
            loadPackages();
        }
    }

    // --- Packages ---
    private PackageAdapter packageAdapter;

    /**
     * The result replaces the whole adapter list and clears its highlighted position; a null body
     * leaves the previous list as it was.
     */
    private void loadPackages() {
        packageProgressBar.setVisibility(View.VISIBLE);
        topUpApi.packages().enqueue(new Callback<TopUpApi.PackagesResponse>() {
            @Override public void onResponse(Call<TopUpApi.PackagesResponse> call, Response<TopUpApi.PackagesResponse> response) {
                if (isFinishing()) return;
                packageProgressBar.setVisibility(View.GONE);
                TopUpApi.PackagesResponse body = response.body();
                if (body == null) return;
                packageAdapter.replace(body.packages);
                // The count shown is the adapter's size after replace, so a null package list from
                // the server shows zero.
                packageCountTV.setText(getString(R.string.packages_count_fmt, packageAdapter.getItemCount()));
            }
            @Override public void onFailure(Call<TopUpApi.PackagesResponse> call, Throwable t) {
                if (isFinishing()) return;
                packageProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private void onPackageSelected(TopUpApi.Package p) {
        selectedPackage = p;
        // The amount shown and sold is base plus bonus diamonds, for example 1000 + 100 = 1100.
        long diamonds = p.diamonds + p.bonusDiamonds;
        rechargeActionBar.setVisibility(View.VISIBLE);
        selectedPackageNameTV.setText(p.title);
        selectedPackageDiamondsTV.setText(getString(R.string.diamonds_count_fmt, number(diamonds)));
        selectedPackagePriceTV.setText(money(p));
        buttonTextRSearchId.setText(getString(R.string.sell_package_fmt, number(diamonds), money(p)));
    }

    /**
     * Formats with default-locale grouping, so 1100 shows as "1,100" in an English locale.
     */
    private String number(long value) { return java.text.NumberFormat.getInstance(java.util.Locale.getDefault()).format(value); }
    /**
     * The discount price wins only when present and strictly lower than the list price: price 10
     * with discount 8 gives 8, with discount 12 gives 10.
     */
    private double priceOf(TopUpApi.Package p) { return (p.discountPrice != null && p.discountPrice < p.price) ? p.discountPrice : p.price; }
    private String money(TopUpApi.Package p) {
        // A null currency drops the prefix, so a price of 7.5 shows as "USD 7.5" with a currency
        // and as "7.5" without one.
        return (p.currency == null ? "" : p.currency + " ") + NumberFormat.getInstance(Locale.getDefault()).format(priceOf(p));
    }

    /**
     * Checks that both a user and a package are chosen, then shows a confirmation naming the
     * diamonds, user name, user id and price; only the dialog's positive action calls
     * performRecharge.
     */
    private void confirmAndRecharge() {
        if (currentTargetUserId.isEmpty()) {
            Toast.makeText(this, "Please search and select a user first", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedPackage == null) {
            Toast.makeText(this, R.string.select_diamond_package, Toast.LENGTH_SHORT).show();
            return;
        }
        long diamonds = selectedPackage.diamonds + selectedPackage.bonusDiamonds;
        ConfirmDialog.positive(
                this,
                getString(R.string.confirm_recharge_title),
                getString(R.string.confirm_recharge_msg, number(diamonds), currentTargetUserName, currentTargetUserId, money(selectedPackage)),
                getString(R.string.yes_recharge),
                this::performRecharge
        );
    }

    private void performRecharge() {
        // Checks the state again because it runs later from the dialog, after the user may have
        // started a new search.
        if (currentTargetUserId.isEmpty() || selectedPackage == null) return;
        
        // Show loading
        buttonTextRSearchId.setVisibility(View.GONE);
        progressBarRSearchId.setVisibility(View.VISIBLE);
        // Disabling the button while the request is pending keeps a second tap from posting the
        // same sale twice.
        rechargeButtonId.setEnabled(false);

        // The base-plus-bonus total is narrowed to int for the request, and the price sent is
        // priceOf, the discounted price when one applies.
        int diamonds = (int) (selectedPackage.diamonds + selectedPackage.bonusDiamonds);
        DiamondSellerRechargeRequest request = new DiamondSellerRechargeRequest(
                currentTargetUserId,
                diamonds,
                priceOf(selectedPackage)
        );

        apiService.rechargeUser(request).enqueue(new Callback<DiamondSellerRechargeResponse>() {
            @Override
            public void onResponse(Call<DiamondSellerRechargeResponse> call, Response<DiamondSellerRechargeResponse> response) {
                if (isFinishing()) return;
                buttonTextRSearchId.setVisibility(View.VISIBLE);
                progressBarRSearchId.setVisibility(View.GONE);
                rechargeButtonId.setEnabled(true);

                DiamondSellerRechargeResponse body = response.body();
                if (response.isSuccessful() && body != null && body.isSuccess()) {
                    Toast.makeText(Work_center_diamond_recharge_Activity.this, "Recharge successful!", Toast.LENGTH_SHORT).show();
                    // After a sale the selection is cleared so the same package cannot be
                    // resubmitted without tapping it again; the search below reuses the stored id,
                    // which performSearch resets until its response arrives.
                    selectedPackage = null;
                    rechargeActionBar.setVisibility(View.GONE);
                    fetchRecentHistory();
                    // Refresh user credits display
                    performSearch(currentTargetUserId);
                } else {
                    // The message comes from the body when it has one, otherwise from the error
                    // body via serverMessage.
                    String msg = (body != null && body.getMessage() != null) ? body.getMessage() : serverMessage(response);
                    Toast.makeText(Work_center_diamond_recharge_Activity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call<DiamondSellerRechargeResponse> call, Throwable t) {
                if (isFinishing()) return;
                buttonTextRSearchId.setVisibility(View.VISIBLE);
                progressBarRSearchId.setVisibility(View.GONE);
                rechargeButtonId.setEnabled(true);
                Toast.makeText(Work_center_diamond_recharge_Activity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the error body and returns its "message" field; a missing body, a non-JSON body or a
     * missing field all give the fixed fallback, so {"message":"Insufficient balance"} shows that
     * text.
     */
    private String serverMessage(Response<?> response) {
        try {
            if (response.errorBody() == null) return "Failed to recharge. Try again.";
            String raw = response.errorBody().string();
            return new JSONObject(raw).optString("message", "Failed to recharge. Try again.");
        } catch (Exception ignore) { return "Failed to recharge. Try again."; }
    }

    private void fetchRecentHistory() {
        // Asks for the five most recent sales; on failure, or on an unsuccessful reply, the
        // current list is left as it is.
        apiService.getDiamondSellerHistory(5).enqueue(new Callback<DiamondSellerHistoryResponse>() {
            @Override
            public void onResponse(Call<DiamondSellerHistoryResponse> call, Response<DiamondSellerHistoryResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    historyList = response.body().getData();
                    historyAdapter.updateList(historyList);
                }
            }

            @Override
            public void onFailure(Call<DiamondSellerHistoryResponse> call, Throwable t) {
                // Ignore
            }
        });
    }

    private void loadSvgFromUrl(String url, ImageView imageView) {
        // All flag loading goes through SvgImage.into with the target view and URL.
        SvgImage.into(imageView, url, 0);
    }

    /**
     * Keeps its own list of packages and the position of the one highlighted card; NO_POSITION
     * means none is highlighted.
     */
    private class PackageAdapter extends RecyclerView.Adapter<PackageHolder> {
        private final List<TopUpApi.Package> items = new ArrayList<>();
        private int selected = RecyclerView.NO_POSITION;

        /**
         * A null list empties the grid, and any highlight is dropped because positions no longer
         * refer to the same packages.
         */
        void replace(List<TopUpApi.Package> rows) {
            items.clear();
            if (rows != null) items.addAll(rows);
            selected = RecyclerView.NO_POSITION;
            notifyDataSetChanged();
        }

        /**
         * Rebinds only the old and new positions so exactly one card looks selected; moving from
         * card 2 to card 5 refreshes positions 2 and 5.
         */
        void select(int position) {
            int was = selected;
            selected = position;
            if (was != RecyclerView.NO_POSITION) notifyItemChanged(was);
            notifyItemChanged(position);
        }

        @NonNull
        @Override
        public PackageHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            return new PackageHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_diamond_package, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PackageHolder h, int position) {
            // The selected style is decided at bind time by comparing the position with the stored
            // selection.
            h.bind(items.get(position), position == selected);
        }

        @Override
        public int getItemCount() { return items.size(); }
    }

    /**
     * Caches the views of one package card; bind fills them and installs a click handler for the
     * package in that card.
     */
    private class PackageHolder extends RecyclerView.ViewHolder {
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

        PackageHolder(@NonNull View v) {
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

        void bind(TopUpApi.Package p, boolean on) {
            // The card shows the compacted base-plus-bonus total, matching what onPackageSelected
            // and the sale use.
            diamonds.setText(Numbers.compact(p.diamonds + p.bonusDiamonds));
            price.setText(money(p));
            
            // Uses the same strictly-lower rule as priceOf, so the struck-through old price
            // appears only when the shown price is actually lower.
            boolean discounted = p.discountPrice != null && p.discountPrice < p.price;
            oldPriceArea.setVisibility(discounted ? View.VISIBLE : View.GONE);
            // The old price is truncated to a whole number before formatting, so 9.99 shows as
            // "9".
            if (discounted) oldPrice.setText(number((long) p.price));

            boolean hasHook = p.hookText != null && !p.hookText.isEmpty();
            hookArea.setVisibility(hasHook ? View.VISIBLE : View.GONE);
            if (hasHook) hook.setText(p.hookText);

            // Without an icon URL, any pending image load on the recycled view is cleared first,
            // so an earlier package's icon cannot arrive after the default diamond is set.
            if (p.icon != null && !p.icon.isEmpty()) {
                Glide.with(icon).load(p.icon).placeholder(R.drawable.red_color_diamond_icon).into(icon);
            } else {
                Glide.with(icon).clear(icon);
                icon.setImageResource(R.drawable.red_color_diamond_icon);
            }

            // Card background, button background and button text all switch together on the
            // selected flag.
            card.setBackgroundResource(on ? R.drawable.wallet_item_selected_bg : R.drawable.wallet_item_deselected_bg);
            selectButton.setBackgroundResource(on ? R.drawable.recharge_bdt_bg : R.drawable.decor_use_card_border);
            selectText.setText(on ? R.string.selected : R.string.select);
            // The listener is replaced on every bind and reads the holder's current adapter
            // position, so the highlight follows the card actually tapped; onPackageSelected then
            // fills the action bar from the captured package.
            itemView.setOnClickListener(v -> {
                packageAdapter.select(getBindingAdapterPosition());
                onPackageSelected(p);
            });
        }
    }
}
