/*
 * Shows a two-column grid of store items for one category, either the whole catalogue or the
 * user's own items filtered to that category, and lets the user buy, use or stop using them.
 * onViewCreated reads the arguments, wires the views and calls load, which picks loadStore or
 * loadBag; both callbacks end in show, which replaces the backing list and sets the empty state.
 * Buy and equip requests set the busy flag while in flight, which makes confirmBuy and toggleEquip
 * return early, and on success they call load again. The chosen map holds each card's selected
 * price option by item id and is read through selectedOption when binding, confirming and buying.
 */
package com.calbetro.zagolive.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.Item_Store_Activity;
import com.calbetro.zagolive.activity.StorePreviewDialog;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.StoreApi;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.StoreModels;
import com.calbetro.zagolive.room.RoomConfirmDialog;
import com.calbetro.zagolive.utils.Dates;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One store tab — used both for the shop (all items in a category) and for
 * "My Bag" (items in a category that I own). The grid is identical; only the
 * data source and the empty-state copy differ.
 *
 * A "Buy" button appears while the item is not owned; owned items get a
 * use / remove toggle. A multi-price item lets you pick a different
 * (validity, price) pair via a dropdown on the card.
 */
public class StoreTabFragment extends Fragment {

    /**
     * Bundle keys written by create and read back in onViewCreated.
     */
    private static final String ARG_CATEGORY = "category";
    private static final String ARG_BAG = "bag";

    private String category;
    /**
     * True when the list comes from the user's own items (loadBag) rather than the category
     * catalogue (loadStore); also selects the empty-state text and icon.
     */
    private boolean bag;

    private StoreApi api;
    private SwipeRefreshLayout refresh;
    private RecyclerView list;
    private View empty;
    private ShimmerFrameLayout shimmer;

    // One adapter, one backing list — the bag is just the category-matching
    // slice of the user's items. The chosen (validity, price) option is
    // tracked per item id.
    private final List<StoreModels.StoreItem> items = new ArrayList<>();
    /**
     * Values index into optionsOf(item), and the menu item ids in pickDays are those same indexes.
     * Entries are only ever put, never removed, so a choice survives reloads for the same item id;
     * an index that no longer fits is reset to 0 in selectedOption.
     */
    private final Map<Integer, Integer> chosen = new HashMap<>(); // item id -> prices index

    private final Adapter adapter = new Adapter();
    /**
     * Set by buy and toggleEquip and cleared in every callback of theirs; confirmBuy and
     * toggleEquip ignore taps while it is set.
     */
    private boolean busy;

    /**
     * Arguments go through a Bundle, so category and bag are restored when the system recreates
     * the fragment.
     */
    public static StoreTabFragment create(String category, boolean bag) {
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, category);
        args.putBoolean(ARG_BAG, bag);
        StoreTabFragment f = new StoreTabFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // requireArguments throws if the fragment was built without arguments, so instances are
        // expected to come from create.
        category = requireArguments().getString(ARG_CATEGORY);
        bag = requireArguments().getBoolean(ARG_BAG);

        api = ApiClient.get(requireContext()).create(StoreApi.class);

        refresh = view.findViewById(R.id.storeRefreshId);
        list = view.findViewById(R.id.storeListId);
        empty = view.findViewById(R.id.storeEmptyId);
        shimmer = view.findViewById(R.id.storeShimmerId);

        // Empty-state copy depends on which list this is.
        ((TextView) empty.findViewById(R.id.emptyTitleId))
                .setText(bag ? R.string.my_bag_empty_title : R.string.store_empty_title);
        ((TextView) empty.findViewById(R.id.emptySubtitleId))
                .setText(bag ? R.string.my_bag_empty : R.string.store_empty);
        ((android.widget.ImageView) empty.findViewById(R.id.emptyIconId))
                .setImageResource(bag ? R.drawable.ic_empty_bag : R.drawable.ic_empty_store);

        // Fixed two-column grid; every cell uses the same item_store_grid layout.
        list.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        list.setAdapter(adapter);

        // Swipe-to-refresh reuses load; because items is non-empty by then, load skips the shimmer
        // and the current cards stay visible.
        refresh.setOnRefreshListener(this::load);
        load();
    }

    // ---- data ----------------------------------------------------------------

    private void load() {
        // Shimmer only when there is nothing on screen yet; a swipe-refresh
        // keeps showing the current cards.
        if (items.isEmpty()) {
            empty.setVisibility(View.GONE);
            shimmer.setVisibility(View.VISIBLE);
            shimmer.startShimmer();
        }

        if (bag) {
            loadBag();
        } else {
            loadStore();
        }
    }

    private void loadStore() {
        // Fetches the catalogue for this fragment's category; the server does the filtering here,
        // unlike loadBag.
        api.items(category).enqueue(new Callback<StoreModels.ItemsResponse>() {
            @Override
            public void onResponse(@NonNull Call<StoreModels.ItemsResponse> call,
                                   @NonNull Response<StoreModels.ItemsResponse> response) {
                // The response can arrive after the view is destroyed; the view fields would then
                // belong to a dead layout, so the callback stops.
                if (dead()) return;

                if (!response.isSuccessful() || response.body() == null) {
                    toast(parseError(response));
                    // Passing null keeps whatever is already listed but still stops the refresh
                    // spinner and shimmer and recomputes the empty state.
                    show(null);
                    return;
                }
                show(response.body().items);
            }

            @Override
            public void onFailure(@NonNull Call<StoreModels.ItemsResponse> call,
                                  @NonNull Throwable t) {
                if (dead()) return;
                toast(getString(R.string.no_internet));
                show(null);
            }
        });
    }

    private void loadBag() {
        api.myItems().enqueue(new Callback<StoreModels.MyItemsResponse>() {
            @Override
            public void onResponse(@NonNull Call<StoreModels.MyItemsResponse> call,
                                   @NonNull Response<StoreModels.MyItemsResponse> response) {
                if (dead()) return;

                if (!response.isSuccessful() || response.body() == null) {
                    toast(parseError(response));
                    show(null);
                    return;
                }
                // myItems returns items from every category, so only entries whose category
                // exactly equals this tab's category are kept.
                List<StoreModels.StoreItem> mine = new ArrayList<>();
                if (response.body().items != null) {
                    for (StoreModels.MyItem m : response.body().items) {
                        if (!category.equals(m.category)) continue;
                        // Sets owned on the response object itself; bind and bindDays read it to
                        // choose between the Buy button and the use/remove toggle.
                        m.owned = !m.expired; // an expired entry counts as not owned
                        mine.add(m);
                    }
                }
                show(mine);
            }

            @Override
            public void onFailure(@NonNull Call<StoreModels.MyItemsResponse> call,
                                  @NonNull Throwable t) {
                if (dead()) return;
                toast(getString(R.string.no_internet));
                show(null);
            }
        });
    }

    /**
     * Ends every load, successful or not: stops both loading indicators, then swaps in the new
     * list if one was given.
     */
    private void show(@Nullable List<? extends StoreModels.StoreItem> fresh) {
        refresh.setRefreshing(false);
        shimmer.stopShimmer();
        shimmer.setVisibility(View.GONE);

        // Null means the request failed, so the previous items stay; an empty non-null list clears
        // the grid and shows the empty state.
        if (fresh != null) {
            items.clear();
            items.addAll(fresh);
            adapter.notifyDataSetChanged();
        }
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // ---- buy / use -------------------------------------------------------------

    private void confirmBuy(StoreModels.StoreItem item) {
        // Returns without a dialog while another buy or equip request is still pending.
        if (busy) return;

        // Price comes from the currently selected option, so a card switched to another validity
        // confirms that option's price.
        String price = Numbers.compact(Numbers.parse(selectedOption(item).priceDiamond));

        // Nothing is sent until the user confirms; buy runs from onConfirm.
        new RoomConfirmDialog(requireActivity())
                .avatar(item.thumb())
                .title(getString(R.string.store_buy_title, item.name))
                .message(getString(R.string.store_buy_message, price,
                        validityText(selectedOption(item).validityDays)))
                .buttons(getString(R.string.store_buy), getString(R.string.close))
                .onConfirm(() -> buy(item))
                .show();
    }

    private void buy(StoreModels.StoreItem item) {
        // Set before enqueueing; both callbacks clear it before the dead() check, so it is cleared
        // even when the view is already gone.
        busy = true;

        // Sends the selected option's id; for an item without a prices list the synthesised option
        // has a null id.
        api.buy(item.id, new StoreModels.BuyRequest(selectedOption(item).id))
                .enqueue(new Callback<StoreModels.ActionResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<StoreModels.ActionResponse> call,
                                           @NonNull Response<StoreModels.ActionResponse> response) {
                        busy = false;
                        if (dead()) return;

                        if (!response.isSuccessful() || response.body() == null) {
                            toast(parseError(response));
                            return;
                        }

                        toast(getString(R.string.store_bought, item.name));
                        // Reloads so the bought item comes back with its new owned state and
                        // button.
                        load();

                        // Refresh the host's balance after a purchase.
                        Activity host = getActivity();
                        // Only Item_Store_Activity exposes loadBalance; any other host gets no
                        // balance refresh.
                        if (host instanceof Item_Store_Activity) {
                            ((Item_Store_Activity) host).loadBalance();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<StoreModels.ActionResponse> call,
                                          @NonNull Throwable t) {
                        busy = false;
                        if (dead()) return;
                        toast(getString(R.string.no_internet));
                    }
                });
    }

    /**
     * Uses the same busy flag as buying, so an equip toggle cannot start while a purchase is in
     * flight.
     */
    private void toggleEquip(StoreModels.StoreItem item) {
        if (busy) return;
        busy = true;

        // Capture the current state at click time.
        final boolean wearing = item.isEquipped;

        // wearing is captured before the call, so the toast reports the action actually sent even
        // if a reload replaces the item meanwhile.
        Call<StoreModels.ActionResponse> call =
                wearing ? api.unequip(item.id) : api.equip(item.id);

        call.enqueue(new Callback<StoreModels.ActionResponse>() {
            @Override
            public void onResponse(@NonNull Call<StoreModels.ActionResponse> c,
                                   @NonNull Response<StoreModels.ActionResponse> response) {
                busy = false;
                if (dead()) return;

                if (!response.isSuccessful() || response.body() == null) {
                    toast(parseError(response));
                    return;
                }

                toast(getString(wearing ? R.string.store_stopped_using : R.string.store_now_using, item.name));
                // Reload so isEquipped and the button text reflect the server's new state.
                load();
            }

            @Override
            public void onFailure(@NonNull Call<StoreModels.ActionResponse> c,
                                  @NonNull Throwable t) {
                busy = false;
                if (dead()) return;
                toast(getString(R.string.no_internet));
            }
        });
    }

    // ---- price / validity helpers ------------------------------------------------

    /** The effective price list for an item — never empty (synthesised if needed). */
    private List<StoreModels.PriceOption> optionsOf(StoreModels.StoreItem item) {
        // Item-level prices are used whenever present and non-empty; otherwise one option is built
        // from the item's own fields.
        if (item.prices != null && !item.prices.isEmpty()) {
            return item.prices;
        }
        // The synthesised option has a null id and takes validityDays and priceDiamond from the
        // item, so callers can always index option 0.
        StoreModels.PriceOption single = new StoreModels.PriceOption();
        single.id = null;
        single.validityDays = item.validityDays;
        single.priceDiamond = item.priceDiamond;
        return Collections.singletonList(single);
    }

    /** The option currently selected on a card (defaults to the first). */
    private StoreModels.PriceOption selectedOption(StoreModels.StoreItem item) {
        List<StoreModels.PriceOption> options = optionsOf(item);
        // Example: chosen holds 2 but the item now has only 2 options, so idx 2 >= 2 falls back to
        // 0, the first option.
        Integer at = chosen.get(item.id);
        int idx = at == null ? 0 : at;
        if (idx < 0 || idx >= options.size()) idx = 0;
        return options.get(idx);
    }

    /** Render the validity line + (optionally) the days dropdown for a card. */
    private void bindDays(Holder h, StoreModels.StoreItem item, StoreModels.PriceOption selected) {
        // The dropdown needs an unowned catalogue item with at least two options; MyItem entries
        // never get it, even when expired and so not owned.
        List<StoreModels.PriceOption> options = optionsOf(item);
        // A dropdown only makes sense while unowned and when there is a real choice.
        boolean choosable = !item.owned && !(item instanceof StoreModels.MyItem)
                && options.size() > 1;

        // Owned or bag items show the ownership caption instead of the selected plan's duration.
        if (item.owned || item instanceof StoreModels.MyItem) {
            h.validity.setText(ownedValidityText(item));
        } else {
            h.validity.setText(shortDays(selected.validityDays));
        }

        h.daysArrow.setVisibility(choosable ? View.VISIBLE : View.GONE);
        h.daysArea.setClickable(choosable);
        // Clearing the listener matters because holders are recycled; a card that lost its choice
        // must not keep an earlier card's dropdown.
        h.daysArea.setOnClickListener(choosable ? v -> pickDays(v, item) : null);
    }

    /** Pop up the list of (validity, price) options for one item. */
    private void pickDays(View anchor, StoreModels.StoreItem item) {
        List<StoreModels.PriceOption> options = optionsOf(item);

        PopupMenu menu = new PopupMenu(requireContext(), anchor);
        // Each menu item id and order is its index in the option list, which is what the click
        // handler stores in chosen.
        for (int i = 0; i < options.size(); i++) {
            StoreModels.PriceOption o = options.get(i);
            menu.getMenu().add(0, i, i, getString(R.string.store_days_option,
                    shortDays(o.validityDays), Numbers.compact(Numbers.parse(o.priceDiamond))));
        }
        menu.setOnMenuItemClickListener(mi -> {
            // Stores the picked index, then redraws only this card; if indexOf finds no match in
            // items, nothing is redrawn.
            chosen.put(item.id, mi.getItemId());
            int at = items.indexOf(item);
            if (at >= 0) adapter.notifyItemChanged(at);
            return true;
        });
        menu.show();
    }

    /** Short validity caption: one day, many days or forever. */
    private String shortDays(Integer days) {
        // Null or non-positive days mean no expiry. Example: 1 gives the single-day string, 30
        // gives the plural string filled with 30.
        if (days == null || days <= 0) return getString(R.string.store_days_forever);
        return days == 1
                ? getString(R.string.store_days_one)
                : getString(R.string.store_days_many, days);
    }

    /** Long validity caption: a number of days or forever. */
    private String validityText(Integer days) {
        // Same forever rule as shortDays, but with the longer wording used in the purchase dialog
        // and owned captions.
        return (days == null || days <= 0)
                ? getString(R.string.store_forever)
                : getString(R.string.store_validity_days, days);
    }

    /** Validity caption for an OWNED item — shows the end date once you have it. */
    private String ownedValidityText(StoreModels.StoreItem item) {
        // Expiry is checked first, so an expired bag entry shows only the expired text, never the
        // in-use prefix.
        if (item instanceof StoreModels.MyItem && ((StoreModels.MyItem) item).expired) {
            return getString(R.string.store_expired);
        }

        String text;
        // An end date is shown only for owned items with a non-empty expiresAt; otherwise the
        // plan's validity length is shown.
        if (item.owned && item.expiresAt != null && !item.expiresAt.isEmpty()) {
            text = getString(R.string.store_expires_on, Dates.shortDate(item.expiresAt));
        } else {
            text = validityText(item.validityDays); // no end date → the plan's validity
        }

        // An equipped item's caption is wrapped in the in-use string.
        return item.isEquipped ? getString(R.string.store_in_use, text) : text;
    }

    // ---- adapter -----------------------------------------------------------------

    private class Adapter extends RecyclerView.Adapter<Holder> {
        /**
         * Reads the fragment's items list directly; show must call notifyDataSetChanged after
         * changing that list.
         */
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_store_grid, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Caches the card's child views once per inflated cell so bind only sets values.
     */
    private class Holder extends RecyclerView.ViewHolder {

        final ImageView thumb;
        final TextView name, price, validity, action;
        final ImageView daysArrow;
        final View daysArea;

        Holder(View v) {
            super(v);
            thumb = v.findViewById(R.id.storeThumbId);
            name = v.findViewById(R.id.storeNameId);
            price = v.findViewById(R.id.storePriceId);
            validity = v.findViewById(R.id.storeValidityId);
            daysArea = v.findViewById(R.id.storeDaysAreaId);
            daysArrow = v.findViewById(R.id.storeDaysArrowId);
            action = v.findViewById(R.id.storeActionId);
        }

        void bind(StoreModels.StoreItem item) {
            // Tapping anywhere on the card (outside the buy/dropdown controls)
            // opens the preview dialog.
            itemView.setOnClickListener(v -> {
                // Activity can be null if the card is tapped after the fragment is detached; the
                // preview is then skipped.
                Activity host = getActivity();
                if (host != null) com.calbetro.zagolive.activity.StorePreviewDialog.show(host, item);
            });

            name.setText(item.name);

            // Selected once and passed on, so the price text and the validity caption describe the
            // same option.
            StoreModels.PriceOption selected = selectedOption(item);
            price.setText(Numbers.compact(Numbers.parse(selected.priceDiamond)));
            bindDays(this, item, selected);

            // Glide loads the thumbnail into the image view; a recycled cell gets the new item's
            // image.
            Glide.with(thumb).load(item.thumb()).into(thumb);

            if (!item.owned) {
                // Not owned yet — offer to buy.
                action.setText(R.string.store_buy_now);
                // Alpha is reset here because a recycled holder may still carry the dimmed 0.7
                // from an equipped item.
                action.setAlpha(1f);
                action.setOnClickListener(v -> confirmBuy(item));
            } else {
                // Equipped items show a remove action at reduced opacity; owned but unequipped
                // items show use at full opacity.
                action.setText(item.isEquipped ? R.string.store_remove : R.string.store_use);
                action.setAlpha(item.isEquipped ? 0.7f : 1f);
                action.setOnClickListener(v -> toggleEquip(item));
            }
        }
    }

    // ---- helpers -------------------------------------------------------------------

    private boolean dead() {
        // Treated as dead once detached or once the view is destroyed; every network callback
        // checks this before touching views.
        return !isAdded() || getView() == null;
    }

    private void toast(String message) {
        // Empty messages and a detached fragment produce no toast.
        if (message == null || message.isEmpty() || getContext() == null) return;
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tries to read the error body as an ApiError; a missing body, a null parse result or any
     * exception during reading or parsing falls through to the generic message.
     */
    private String parseError(Response<?> response) {
        try {
            if (response.errorBody() != null) {
                ApiModels.ApiError error = new Gson().fromJson(
                        response.errorBody().string(), ApiModels.ApiError.class);
                if (error != null) return error.readable();
            }
        } catch (Exception ignored) {
        }
        return getString(R.string.something_went_wrong);
    }
}
