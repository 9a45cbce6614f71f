/*
 * Drives a withdraw screen that shows a diamond balance, up to three conversion rates, a
 * payment-method choice, a request form and a history tab. onCreate binds views and listeners,
 * then calls loadInfo. The response is stored in info, and bindInfo and bindMethods draw it on
 * screen. The method picker and the live-target gate in submit also read it. submit checks the
 * input, sends one request at a time guarded by the sending flag, opens the details screen on
 * success and then reloads info. History is fetched each time its tab is shown, and a horizontal
 * swipe on the content area switches tabs. Every network callback first checks dead() so views are
 * not touched once the activity is finishing or destroyed.
 */
package com.calbetro.zagolive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.work_center.Purchases_details_Activity;
import com.calbetro.zagolive.adaptar.WithdrawHistoryAdapter;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.WithdrawApi;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.WithdrawModels;
import com.calbetro.zagolive.utils.Numbers;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Withdraw screen: balance, rates, payment method, request form and history.
 *
 * The payment-method list comes straight from the info response (each
 * method carries its own {@code hint} shown in the account field).
 * The live-video target from {@link WithdrawModels.LiveTarget} is checked
 * before a request is sent.
 */
public class Withdraw_Activity extends AppCompatActivity {

    // ── Data ──
    private WithdrawApi api;
    /**
     * Last successful info response, null until the first load succeeds. It is replaced only on
     * success, so an error keeps the previous data bound.
     */
    private WithdrawModels.InfoResponse info;

    // ── Views ──
    private TextView myDiamond, rate1, rate2, rate3;
    private TextView tabWithdrawTV, tabHistoryTV;
    private View audioType, videoType;
    private EditText accountEt, diamondsEt;
    /**
     * formArea is the same view as formCard in the insets listener, so tab switching and keyboard
     * padding act on one card.
     */
    private View formArea, historyArea, historyEmpty;
    private View confirmButton;
    private TextView confirmText;
    private ProgressBar confirmProgress;

    /**
     * Label and picker are shown or hidden together; submit reads the picker's visibility to
     * decide whether a method is required.
     */
    private View methodLabel, methodPicker;
    private TextView methodName;
    private CircleImageView methodLogo;
    /**
     * Null until the user taps a method or bindMethods auto-picks the only one. It is cleared when
     * info carries no methods.
     */
    private WithdrawModels.PaymentMethod pickedMethod;

    private WithdrawHistoryAdapter historyAdapter;

    // ── State ──
    private boolean onHistoryTab = false;
    /**
     * Becomes "VIDEO" or "AUDIO" in the request body.
     */
    private boolean videoPicked  = false;
    /**
     * True from setSending(true) until the request's response or failure arrives; while set,
     * submit returns at once.
     */
    private boolean sending      = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_withdraw);

        // The root gets the system-bar padding on all sides. The form card keeps its left, top and
        // right padding and takes the keyboard height as bottom padding, which is 0 while the
        // keyboard is hidden.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // Keep the account + diamond fields clear of the keyboard.
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            View formCard = findViewById(R.id.withdrawFormId);
            formCard.setPadding(formCard.getPaddingLeft(), formCard.getPaddingTop(),
                    formCard.getPaddingRight(), ime.bottom);
            return insets;
        });

        // One API instance serves the info, request and history calls.
        api = ApiClient.get(this).create(WithdrawApi.class);

        myDiamond     = findViewById(R.id.myDiamondTVId);
        rate1         = findViewById(R.id.rate1TVId);
        rate2         = findViewById(R.id.rate2TVId);
        rate3         = findViewById(R.id.rate3TVId);
        tabWithdrawTV = findViewById(R.id.tabWithdrawTVId);
        tabHistoryTV  = findViewById(R.id.tabHistoryTVId);
        audioType     = findViewById(R.id.audioTypeId);
        videoType     = findViewById(R.id.videoTypeId);
        accountEt     = findViewById(R.id.accountNumberEtId);
        diamondsEt    = findViewById(R.id.diamondsEtId);
        formArea      = findViewById(R.id.withdrawFormId);
        historyArea   = findViewById(R.id.historyAreaId);
        historyEmpty  = findViewById(R.id.historyEmptyId);
        confirmButton   = findViewById(R.id.confirm_buttonID);
        confirmText     = findViewById(R.id.confirmTextId);
        confirmProgress = findViewById(R.id.confirmProgressId);

        methodLabel  = findViewById(R.id.methodLabelId);
        methodPicker = findViewById(R.id.methodPickerId);
        methodName   = findViewById(R.id.methodNameId);
        methodLogo   = findViewById(R.id.methodLogoId);
        methodPicker.setOnClickListener(v -> showMethodPicker());

        findViewById(R.id.backBtnId).setOnClickListener(v -> finish());

        audioType.setOnClickListener(v -> pickLiveType(false));
        videoType.setOnClickListener(v -> pickLiveType(true));
        // Starts on audio so the views' selected state matches videoPicked being false.
        pickLiveType(false);

        RecyclerView history = findViewById(R.id.historyRVId);
        historyAdapter = new WithdrawHistoryAdapter();
        history.setLayoutManager(new LinearLayoutManager(this));
        history.setAdapter(historyAdapter);

        findViewById(R.id.tabWithdrawId).setOnClickListener(v -> showTab(false));
        findViewById(R.id.tabHistoryId).setOnClickListener(v -> showTab(true));

        // Swipe the content area to flip between Withdraw and History.
        GestureDetector swipe = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                        // Without the first event no travel distance can be measured, so the fling
                        // is ignored.
                        if (e1 == null) return false;
                        float dx = e2.getX() - e1.getX();
                        // A swipe needs at least 120 px of horizontal travel and 400 px/s of
                        // horizontal speed; vertical movement is not checked. For example, dx =
                        // -150 with vx = -600 passes and opens History, while dx = -100 is
                        // ignored.
                        if (Math.abs(dx) < 120 || Math.abs(vx) < 400) return false;
                        // dx < 0 means the finger moved left.
                        showTab(dx < 0); // left-swipe → History, right-swipe → Withdraw
                        return true;
                    }
                });
        findViewById(R.id.contentAreaId).setOnTouchListener((v, ev) -> swipe.onTouchEvent(ev));

        confirmButton.setOnClickListener(v -> submit());

        // Balance, rates and methods stay as the layout defines them until this response is bound.
        loadInfo();
    }

    // ── Tabs ─────────────────────────────────────────────────────────────

    private void showTab(boolean history) {
        // loadHistory's callback reads this flag to drop a response that arrives after the user
        // has left the history tab.
        onHistoryTab = history;
        formArea.setVisibility(history ? View.GONE : View.VISIBLE);
        historyArea.setVisibility(history ? View.VISIBLE : View.GONE);
        // Hiding the button on History keeps submit reachable only from the form.
        confirmButton.setVisibility(history ? View.GONE : View.VISIBLE);
        tabWithdrawTV.setTextColor(getColor(history ? R.color.Ash_Blue : R.color.white));
        tabHistoryTV.setTextColor(getColor(history ? R.color.white : R.color.Ash_Blue));
        // Accent underline follows the active tab.
        findViewById(R.id.tabWithdrawId).setBackgroundResource(
                history ? 0 : R.drawable.tab_selected_underline);
        // Resource id 0 clears the background, so only the active tab shows the underline.
        findViewById(R.id.tabHistoryId).setBackgroundResource(
                history ? R.drawable.tab_selected_underline : 0);
        // Tapping or swiping to History refetches even if it is already showing.
        if (history) loadHistory();
    }

    // ── Rates + balance ──────────────────────────────────────────────────

    private void loadInfo() {
        // Called from onCreate and again after each successful withdraw request, so the balance
        // and gate state stay current.
        api.info().enqueue(new Callback<WithdrawModels.InfoResponse>() {
            @Override
            public void onResponse(Call<WithdrawModels.InfoResponse> call,
                                   Response<WithdrawModels.InfoResponse> response) {
                if (dead()) return;
                if (response.isSuccessful() && response.body() != null) {
                    info = response.body();
                    bindInfo();
                } else {
                    toast(parseError(response));
                }
            }

            @Override
            public void onFailure(Call<WithdrawModels.InfoResponse> call, Throwable t) {
                if (!dead()) toast(getString(R.string.no_internet));
            }
        });
    }

    private void bindInfo() {
        if (info == null) return;
        // The balance arrives as a value that Numbers.parse turns into a number, which is then
        // shortened for display.
        myDiamond.setText(Numbers.compact(Numbers.parse(info.balance)));

        // Only three fixed slots exist, so rate items beyond the third are not shown. With two
        // items, rate1 and rate2 are filled and the parent row of rate3 is hidden.
        TextView[] slots = {rate1, rate2, rate3};
        for (int i = 0; i < slots.length; i++) {
            if (info.items != null && i < info.items.size()) {
                WithdrawModels.RateItem it = info.items.get(i);
                // Produces "<diamonds> diamonds = <currency><amount>" with no space between
                // currency and amount. Locale.US keeps the format independent of the device
                // locale.
                slots[i].setText(String.format(Locale.US, "%s diamonds = %s%s",
                        Numbers.compact(it.diamonds),
                        info.currency,
                        Numbers.compact(it.amount)));
                ((View) slots[i].getParent()).setVisibility(View.VISIBLE);
            } else {
                ((View) slots[i].getParent()).setVisibility(View.GONE);
            }
        }

        // Methods are bound after the rates because bindMethods reads the same info.
        bindMethods();
    }

    // ── Live type ────────────────────────────────────────────────────────

    private void pickLiveType(boolean video) {
        videoPicked = video;
        // The selected state drives how each type view looks; exactly one of the two is selected.
        audioType.setSelected(!video);
        videoType.setSelected(video);
    }

    // ── Payment method ───────────────────────────────────────────────────

    private void bindMethods() {
        List<WithdrawModels.PaymentMethod> methods = info == null ? null : info.methods;
        boolean has = methods != null && !methods.isEmpty();
        methodLabel.setVisibility(has ? View.VISIBLE : View.GONE);
        methodPicker.setVisibility(has ? View.VISIBLE : View.GONE);
        // With no methods the picker disappears and the pick is cleared. submit then skips the
        // method check and sends a null method.
        if (!has) { pickedMethod = null; return; }
        // Auto-pick a single method so the picker isn't a needless step.
        if (methods.size() == 1) pickMethod(methods.get(0));
    }

    private void pickMethod(WithdrawModels.PaymentMethod m) {
        pickedMethod = m;
        methodName.setText(m.name);
        if (m.logoUrl != null && !m.logoUrl.isEmpty()) {
            methodLogo.setVisibility(View.VISIBLE);
            Glide.with(this).load(m.logoUrl).into(methodLogo);
        } else {
            methodLogo.setVisibility(View.GONE);
        }
        // Each method may carry its own hint for the account field; a null or empty hint falls
        // back to the generic account-number text.
        accountEt.setHint(m.hint != null && !m.hint.isEmpty() ? m.hint : getString(R.string.account_number));
    }

    private void showMethodPicker() {
        // Nothing to offer until info has loaded with at least one method.
        if (info == null || info.methods == null || info.methods.isEmpty()) return;
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        LinearLayout tray = new LinearLayout(this);
        tray.setOrientation(LinearLayout.VERTICAL);
        // 14 dp converted to pixels. At density 2.0 this gives 28 px, and the title's bottom
        // padding p / 2 gives 14 px.
        int p = (int) (14 * getResources().getDisplayMetrics().density);
        tray.setPadding(p, p, p, p);
        tray.setBackground(ContextCompat.getDrawable(this,
                R.drawable.rounded_top_background_dark));

        TextView title = new TextView(this);
        title.setText(R.string.payment_method);
        title.setTextColor(getColor(R.color.text_color));
        title.setTextSize(15);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setPadding(0, 0, 0, p / 2);
        tray.addView(title);

        for (WithdrawModels.PaymentMethod m : info.methods) {
            // Inflated against tray for layout params but not attached, since addView below adds
            // it.
            View row = LayoutInflater.from(this).inflate(R.layout.item_payment_method, tray, false);
            TextView name = row.findViewById(R.id.methodItemNameId);
            CircleImageView logo = row.findViewById(R.id.methodItemLogoId);
            name.setText(m.name);
            if (m.logoUrl != null && !m.logoUrl.isEmpty()) {
                logo.setVisibility(View.VISIBLE);
                Glide.with(this).load(m.logoUrl).into(logo);
            } else {
                logo.setVisibility(View.GONE);
            }
            // The current pick is drawn fully opaque and the others at 0.75. Methods are matched
            // by id, not by object.
            row.setAlpha(pickedMethod != null && pickedMethod.id == m.id ? 1f : 0.75f);
            // The sheet closes before the pick updates the header row and the account hint.
            row.setOnClickListener(v -> { sheet.dismiss(); pickMethod(m); });
            tray.addView(row);
        }
        sheet.setContentView(tray);
        sheet.show();
    }

    // ── Submit ───────────────────────────────────────────────────────────

    private void submit() {
        // Blocks a second request while one is in flight.
        if (sending) return;
        String account = accountEt.getText().toString().trim();
        String diamondsStr = diamondsEt.getText().toString().trim();

        // A method is required only when the picker is showing, that is, when info listed at least
        // one method.
        if (methodPicker.getVisibility() == View.VISIBLE && pickedMethod == null) {
            toast(getString(R.string.pick_payment_method)); return;
        }
        // The account must be at least 5 characters after trimming.
        if (account.length() < 5) { toast(getString(R.string.enter_valid_account)); return; }
        long diamonds = 0;
        // Empty, non-numeric or out-of-range input throws NumberFormatException and leaves
        // diamonds at 0, which the next check rejects.
        try { diamonds = Long.parseLong(diamondsStr); } catch (NumberFormatException ignored) {}
        // Negative and zero amounts are rejected too.
        if (diamonds <= 0) { toast(getString(R.string.enter_diamonds_amount)); return; }

        // Live-video target gate.
        if (info != null && info.liveTarget != null && info.liveTarget.enabled) {
            WithdrawModels.LiveTarget lt = info.liveTarget;
            if (lt.alreadyRequested) {
                toast(getString(R.string.withdraw_limit_reached,
                        lt.requestsAllowed, lt.windowLabel)); return;
            }
            if (!lt.met) {
                // Negative seconds are clamped to 0 before formatting. For example, d = 5430 gives
                // 5430 / 3600 = 1 hour and (5430 % 3600) / 60 = 30 minutes, shown as "1h 30m";
                // %02d pads 5 minutes to "05".
                long d = Math.max(lt.doneSeconds, 0L);
                String done = String.format(Locale.US, "%dh %02dm", d / 3600, (d % 3600) / 60);
                toast(getString(R.string.withdraw_fill_target, done, lt.hours, lt.windowLabel));
                return;
            }
        }

        WithdrawModels.WithdrawRequestBody body = new WithdrawModels.WithdrawRequestBody();
        body.liveType      = videoPicked ? "VIDEO" : "AUDIO";
        body.accountNumber = account;
        body.diamonds      = diamonds;
        // The method is sent by name, not id, and is null when no method is picked.
        body.method        = pickedMethod != null ? pickedMethod.name : null;

        // The flag is set before enqueueing, so a quick second tap is already blocked.
        setSending(true);
        api.request(body).enqueue(new Callback<WithdrawModels.RequestResponse>() {
            @Override
            public void onResponse(Call<WithdrawModels.RequestResponse> call,
                                   Response<WithdrawModels.RequestResponse> response) {
                if (dead()) return;
                // The flag is cleared on any response, success or error, so the user can retry.
                setSending(false);
                if (response.isSuccessful() && response.body() != null) {
                    WithdrawModels.RequestResponse data = response.body();
                    // Pending request → open the purchase/payout details screen.
                    Intent i = new Intent(Withdraw_Activity.this, Purchases_details_Activity.class);
                    // Currency and amount are joined without a separator, matching the rate text.
                    i.putExtra("price", data.currency + data.amount);
                    i.putExtra("diamonds", String.valueOf(data.diamonds));
                    // The details screen gets a fixed zero bonus and a pending flag, since the
                    // request has only been queued.
                    i.putExtra("bonus", "0");
                    i.putExtra("pending", true);
                    startActivity(i);
                    // Fields are cleared only on success, so the user can correct input after an
                    // error.
                    accountEt.setText("");
                    diamondsEt.setText("");
                    loadInfo(); // refresh balance + gate
                } else {
                    toast(parseError(response));
                }
            }

            @Override
            public void onFailure(Call<WithdrawModels.RequestResponse> call, Throwable t) {
                if (dead()) return;
                setSending(false);
                toast(getString(R.string.no_internet));
            }
        });
    }

    /**
     * The button stays clickable while sending; the sending flag makes submit ignore taps, and the
     * lower alpha, spinner and text show the wait.
     */
    private void setSending(boolean on) {
        sending = on;
        confirmProgress.setVisibility(on ? View.VISIBLE : View.GONE);
        confirmText.setText(on ? R.string.please_wait : R.string.confirm);
        confirmButton.setAlpha(on ? 0.7f : 1f);
    }

    // ── History ──────────────────────────────────────────────────────────

    private void loadHistory() {
        api.history().enqueue(new Callback<WithdrawModels.HistoryResponse>() {
            @Override
            public void onResponse(Call<WithdrawModels.HistoryResponse> call,
                                   Response<WithdrawModels.HistoryResponse> response) {
                // Also dropped when the user switched back to the form before the response
                // arrived.
                if (dead() || !onHistoryTab) return;
                if (response.isSuccessful() && response.body() != null) {
                    historyAdapter.submit(response.body().requests);
                    boolean empty = response.body().requests == null
                            || response.body().requests.isEmpty();
                    // The empty view is set only when the layout provides it; its title and
                    // subtitle are filled in just for the empty case.
                    if (historyEmpty != null) {
                        historyEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
                        if (empty) {
                            ((TextView) historyEmpty.findViewById(R.id.emptyTitleId))
                                    .setText(R.string.no_withdraws_yet);
                            ((TextView) historyEmpty.findViewById(R.id.emptySubtitleId))
                                    .setText(R.string.no_withdraws_sub);
                        }
                    }
                } else {
                    toast(parseError(response));
                }
            }

            @Override
            public void onFailure(Call<WithdrawModels.HistoryResponse> call, Throwable t) {
                if (!dead()) toast(getString(R.string.no_internet));
            }
        });
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private String parseError(Response<?> response) {
        // Reads the error body as JSON into ApiError and returns its readable text. A missing
        // body, a read or parse exception, or a null parse result all fall back to the generic
        // message. string() consumes the body, so it can be read only once.
        try {
            if (response.errorBody() != null) {
                ApiModels.ApiError err = new Gson().fromJson(
                        response.errorBody().string(), ApiModels.ApiError.class);
                if (err != null) return err.readable();
            }
        } catch (Exception ignored) {}
        return getString(R.string.something_went_wrong);
    }

    /**
     * Used by every callback so late responses do not update views or show toasts after the screen
     * is closing.
     */
    private boolean dead() { return isFinishing() || isDestroyed(); }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
