/*
 * Lists the store items of one category from the store API, shows the user's diamond balance, and
 * lets the user buy items or switch which owned item is equipped. onCreate wires the views and
 * starts two independent requests: the item list through load and the balance through loadBalance.
 * Buy and equip requests share a busy flag that blocks new buy dialogs and equip toggles while an
 * action request is in flight. A successful action reloads the list, and a purchase also reloads
 * the balance. Every callback checks dead() before touching views, because a response can arrive
 * after the screen is finishing.
 */
package com.calbetro.zagolive.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.StoreApi;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.StoreModels;
import com.calbetro.zagolive.room.RoomConfirmDialog;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shared store screen base for VIP and VVIP.
 *
 * It handles buy, equip, unequip, diamond balance and expiry display. Subclasses
 * only pick the category and title.
 */
public abstract class StoreItemsActivity extends AppCompatActivity {

    /** Subclass: VIP or VVIP. */
    protected abstract String category();
    /**
     * Text put into the header title view once in onCreate.
     */
    protected abstract String screenTitle();

    private StoreApi api;
    private UserRepository users;
    /**
     * Backing list the adapter reads directly; load replaces its contents only on a successful
     * response, so a failed reload keeps the rows already shown.
     */
    private final List<StoreModels.StoreItem> items = new ArrayList<>();
    private final Adapter adapter = new Adapter();

    private RecyclerView list;
    private View empty;
    private TextView balanceText;
    /**
     * Set when buy or toggleEquip sends a request and cleared in both callbacks before the dead()
     * check, so the flag is reset however the request ends.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing puts content behind the system bars, so the listener below pads the
        // root by the bar sizes to keep the header and list clear of them.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_store_items);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(s.left, s.top, s.right, s.bottom);
            return insets;
        });

        api = ApiClient.get(this).create(StoreApi.class);
        users = new UserRepository(this);

        list = findViewById(R.id.storeListId);
        empty = findViewById(R.id.storeEmptyId);
        balanceText = findViewById(R.id.storeBalanceId);
        ((TextView) findViewById(R.id.storeTitleId)).setText(screenTitle());

        findViewById(R.id.storeBackId).setOnClickListener(v -> finish());
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // The list and the balance load in parallel; neither depends on the other finishing first.
        load();
        loadBalance();
    }

    /**
     * Fetches the items for category() and swaps them into the list; on an error or no connection
     * it shows a toast and the empty view appears only if nothing was loaded before.
     */
    private void load() {
        api.items(category()).enqueue(new Callback<StoreModels.ItemsResponse>() {
            @Override public void onResponse(Call<StoreModels.ItemsResponse> c,
                                             Response<StoreModels.ItemsResponse> r) {
                if (dead()) return;
                if (!r.isSuccessful() || r.body() == null) {
                    toast(parseError(r));
                    showEmpty(items.isEmpty());
                    return;
                }
                items.clear();
                // A successful body with a null items list leaves the list empty, so the empty
                // placeholder is shown.
                if (r.body().items != null) items.addAll(r.body().items);
                // The whole list was replaced, so a full data-set change is signalled rather than
                // per-row updates.
                adapter.notifyDataSetChanged();
                showEmpty(items.isEmpty());
            }
            @Override public void onFailure(Call<StoreModels.ItemsResponse> c, Throwable t) {
                if (dead()) return;
                toast(getString(R.string.no_internet));
                showEmpty(items.isEmpty());
            }
        });
    }

    /** Reads the diamond balance from the user's profile for the header. */
    private void loadBalance() {
        users.loadMyProfile(true, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse data) {
                if (dead()) return;
                // The DIAMOND wallet amount from the profile is shortened by Numbers.compact for
                // the header.
                balanceText.setText(Numbers.compact(data.wallet("DIAMOND")));
            }
            @Override public void onError(String error) { /* header stays as-is */ }
        });
    }

    /**
     * Shows exactly one of the placeholder and the list, never both.
     */
    private void showEmpty(boolean show) {
        empty.setVisibility(show ? View.VISIBLE : View.GONE);
        list.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    // =========================================================
    // Buy / equip
    // =========================================================

    /** Buy button: confirm before spending diamonds. */
    private void confirmBuy(final StoreModels.StoreItem item) {
        // Only this busy check guards the dialog; busy itself is set in buy, after the user
        // confirms.
        if (busy) return;
        new RoomConfirmDialog(this)
                .avatar(item.thumb())
                .title(getString(R.string.store_buy_title, item.name))
                .message(getString(R.string.store_buy_message,
                        Numbers.compact(Numbers.parse(item.priceDiamond)), validityText(item)))
                .buttons(getString(R.string.store_buy), getString(R.string.close))
                .onConfirm(() -> buy(item))
                .show();
    }

    /**
     * Sends the purchase for the item id; busy covers just this request, not the time the confirm
     * dialog is open.
     */
    private void buy(final StoreModels.StoreItem item) {
        busy = true;
        api.buy(item.id, new StoreModels.BuyRequest(null))
                .enqueue(new Callback<StoreModels.ActionResponse>() {
                    @Override public void onResponse(Call<StoreModels.ActionResponse> c,
                                                     Response<StoreModels.ActionResponse> r) {
                        // Cleared before the dead() check so the flag cannot stay set when the
                        // response comes late.
                        busy = false;
                        if (dead()) return;
                        if (!r.isSuccessful() || r.body() == null) {
                            toast(parseError(r));
                            return;
                        }
                        toast(getString(R.string.store_bought, item.name));
                        load();          // refresh ownership + expiry
                        loadBalance();   // diamonds went down
                    }
                    @Override public void onFailure(Call<StoreModels.ActionResponse> c, Throwable t) {
                        busy = false;
                        if (!dead()) toast(getString(R.string.no_internet));
                    }
                });
    }

    /**
     * Equips an unequipped item or unequips an equipped one, based on the isEquipped flag of the
     * item as currently bound.
     */
    private void toggleEquip(final StoreModels.StoreItem item) {
        if (busy) return;
        busy = true;
        // Captured before the request so the toast matches the call that was sent, even though
        // load later replaces the item objects.
        final boolean using = item.isEquipped;
        Call<StoreModels.ActionResponse> call = using ? api.unequip(item.id) : api.equip(item.id);
        call.enqueue(new Callback<StoreModels.ActionResponse>() {
            @Override public void onResponse(Call<StoreModels.ActionResponse> c,
                                             Response<StoreModels.ActionResponse> r) {
                busy = false;
                if (dead()) return;
                if (!r.isSuccessful() || r.body() == null) {
                    toast(parseError(r));
                    return;
                }
                toast(getString(using ? R.string.store_stopped_using : R.string.store_now_using, item.name));
                // Only the list is reloaded here, to refresh the equipped flags; the balance is
                // left as it is.
                load();
            }
            @Override public void onFailure(Call<StoreModels.ActionResponse> c, Throwable t) {
                busy = false;
                if (!dead()) toast(getString(R.string.no_internet));
            }
        });
    }

    // =========================================================
    // Helpers
    // =========================================================

    private String validityText(StoreModels.StoreItem item) {
        // A positive day count gives the days text, for example 30 gives store_validity_days with
        // 30; null, zero or a negative count gives store_forever.
        if (item.validityDays != null && item.validityDays > 0)
            return getString(R.string.store_validity_days, item.validityDays);
        return getString(R.string.store_forever);
    }

    /** Expiry copy for an owned item: real date if present, validity as fallback. */
    private String ownedValidityText(StoreModels.StoreItem item) {
        // Owned items with a non-empty expiresAt show the formatted expiry; everything else falls
        // back to the validity length from validityText.
        String base;
        if (item.owned && item.expiresAt != null && !item.expiresAt.isEmpty()) {
            base = getString(R.string.store_expires_on, prettyDate(item.expiresAt));
        } else {
            base = validityText(item);
        }
        // An equipped item gets the chosen text wrapped as the argument of store_in_use.
        if (item.isEquipped) base = getString(R.string.store_in_use, base);
        return base;
    }

    private String prettyDate(String iso) {
        // Tries the pattern with milliseconds first, then without; the first one that parses wins,
        // and the result is printed as day, short month name and year in the US locale.
        for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            try {
                // A fresh formatter per attempt, so no formatter state is shared between calls.
                SimpleDateFormat in = new SimpleDateFormat(p, Locale.US);
                // Input is read as UTC because both patterns end in a literal Z; the output
                // formatter uses the device's default time zone.
                in.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = in.parse(iso);
                if (d != null)
                    return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(d);
            } catch (ParseException ignore) { }
        }
        // If neither pattern parses, the raw string is shown unchanged.
        return iso;
    }

    /**
     * True once the activity is finishing or destroyed; callbacks use it to skip view and toast
     * work.
     */
    private boolean dead() { return isFinishing() || isDestroyed(); }

    private void toast(String msg) {
        // Null or empty messages are dropped, so callers can pass any parsed error straight in.
        if (msg == null || msg.isEmpty()) return;
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the error body as JSON into ApiError and returns its readable() text; a missing body,
     * a null parse or any exception while reading gives the generic something_went_wrong string.
     */
    private String parseError(Response<?> r) {
        try {
            if (r.errorBody() != null) {
                ApiModels.ApiError e = new Gson().fromJson(r.errorBody().string(), ApiModels.ApiError.class);
                if (e != null) return e.readable();
            }
        } catch (Exception ignore) { }
        return getString(R.string.something_went_wrong);
    }

    // =========================================================
    // Adapter
    // =========================================================

    private class Adapter extends RecyclerView.Adapter<Holder> {
        /**
         * Rows are inflated against the parent for correct layout params but not attached, as
         * RecyclerView attaches them itself.
         */
        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            return new Holder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_store_item, p, false));
        }
        @Override public void onBindViewHolder(@NonNull Holder h, int pos) {
            h.bind(items.get(pos));
        }
        /**
         * Row count follows the shared items list, so the adapter must be notified whenever load
         * changes it.
         */
        @Override public int getItemCount() { return items.size(); }
    }

    private class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name;
        final TextView price;
        final TextView validity;
        final View action;
        final TextView actionText;

        /**
         * Looks up the row's child views once per holder so bind can reuse them.
         */
        Holder(@NonNull View v) {
            super(v);
            thumb = v.findViewById(R.id.storeThumbId);
            name = v.findViewById(R.id.storeNameId);
            price = v.findViewById(R.id.storePriceId);
            validity = v.findViewById(R.id.storeValidityId);
            action = v.findViewById(R.id.storeActionId);
            actionText = v.findViewById(R.id.storeActionTextId);
        }

        /**
         * Every bind resets the text, the alpha and both click listeners, because recycled rows
         * would otherwise keep the state of a previous item.
         */
        void bind(final StoreModels.StoreItem item) {
            // Tap the row to preview the animated asset.
            itemView.setOnClickListener(v -> StorePreviewDialog.show(StoreItemsActivity.this, item));

            name.setText(item.name);
            // priceDiamond is parsed to a number first, then shortened for display.
            price.setText(Numbers.compact(Numbers.parse(item.priceDiamond)));
            validity.setText(ownedValidityText(item));

            // The same sample drawable covers both loading and a failed load, so the thumbnail is
            // never left blank.
            Glide.with(thumb).load(item.thumb())
                    .placeholder(R.drawable.sample_profile_img)
                    .error(R.drawable.sample_profile_img)
                    .into(thumb);

            // Unowned items get a buy button that opens the confirm dialog; owned items get a
            // use/remove toggle, drawn at 0.7 alpha while equipped.
            if (!item.owned) {
                actionText.setText(R.string.store_buy);
                action.setAlpha(1f);
                action.setOnClickListener(v -> confirmBuy(item));
            } else {
                actionText.setText(item.isEquipped ? R.string.store_remove : R.string.store_use);
                action.setAlpha(item.isEquipped ? 0.7f : 1f);
                action.setOnClickListener(v -> toggleEquip(item));
            }
        }
    }
}
