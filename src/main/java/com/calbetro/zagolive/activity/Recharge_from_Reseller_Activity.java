/*
 * Shows a searchable list of resellers and lets the user reach each one by WhatsApp, in-app chat,
 * copying their ID or opening a profile sheet. Typing in the search box schedules a delayed load
 * on a main-thread handler, while the search icon cancels that delay and loads at once. Every load
 * bumps a sequence counter, so only the newest reply reaches the adapter. Contacting a reseller on
 * WhatsApp builds a click-to-chat link from their number plus an optional first message, filled
 * from the app config template and the cached signed-in user. Any pending search is cancelled in
 * onDestroy.
 */
package com.calbetro.zagolive.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.ResellerAdapter;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.room.UserProfileSheet;
import com.calbetro.zagolive.utils.Numbers;

/** Searchable list of resellers (activity_recharge_from_reseller.xml). */
public class Recharge_from_Reseller_Activity extends AppCompatActivity {

    /**
     * Debounce window: a load starts only after the text has stayed unchanged this long, so typing
     * a word quickly yields one request instead of one per keystroke.
     */
    private static final long SEARCH_DELAY_MS = 350;

    private UserRepository users;
    private ResellerAdapter adapter;
    private EditText searchBox;
    private TextView count;
    private TextView empty;

    /**
     * Posts onto the main looper, so delayed searches, the loadSeq increment and the listeners all
     * run on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the most recently scheduled delayed search so it can be cancelled by the next
     * keystroke, by the search icon or in onDestroy.
     */
    private Runnable pendingSearch;
    /** Number of the latest load; replies from older loads are ignored. */
    private int loadSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_recharge_from_reseller);
        // Pads the root by the system bar insets, because edge-to-edge drawing would otherwise put
        // content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        users = new UserRepository(this);
        searchBox = findViewById(R.id.searchSellerETId);
        count = findViewById(R.id.resellerCountId);
        empty = findViewById(R.id.resellerEmptyId);

        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());

        RecyclerView list = findViewById(R.id.resellerListId);
        // Each row action hands back the tapped reseller; the adapter owns the rows, and this
        // activity decides what each action does.
        adapter = new ResellerAdapter(new ResellerAdapter.OnResellerAction() {
            @Override
            public void onWhatsApp(ApiModels.Reseller reseller) {
                openWhatsApp(reseller);
            }

            @Override
            public void onChat(ApiModels.Reseller reseller) {
                Chat_Activity.open(Recharge_from_Reseller_Activity.this, reseller.id, reseller.name, reseller.avatarUrl);
            }

            @Override
            public void onCopyId(ApiModels.Reseller reseller) {
                copyId(reseller);
            }

            @Override
            public void onProfile(ApiModels.Reseller reseller) {
                new UserProfileSheet(Recharge_from_Reseller_Activity.this, null).show(reseller.id);
            }
        });
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        setupSearch();
        load("");
    }

    /** Debounced live search; the search icon forces an immediate load. */
    private void setupSearch() {
        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Each change cancels the previous timer, so only the last edit within the window
                // loads; e.g. typing "abc" within 200 ms posts three runnables, but only the one
                // for "abc" runs.
                if (pendingSearch != null) main.removeCallbacks(pendingSearch);
                String query = s.toString().trim();
                // The trimmed query is captured at this edit, so the runnable loads that text and
                // not whatever the box holds when it fires.
                pendingSearch = () -> load(query);
                main.postDelayed(pendingSearch, SEARCH_DELAY_MS);
            }
        });
        findViewById(R.id.searchIconId).setOnClickListener(v -> {
            // Cancelling the queued search stops a duplicate load of the same text from firing
            // right after this immediate one.
            if (pendingSearch != null) main.removeCallbacks(pendingSearch);
            hideKeyboard();
            load(searchBox.getText().toString().trim());
        });
    }

    private void load(String query) {
        // Incrementing before the request gives each call its own number; e.g. if the load for "a"
        // gets 3 and the load for "ab" gets 4, the reply for 3 is ignored even if it arrives last.
        final int seq = ++loadSeq;
        users.loadResellers(query, 1, new UserRepository.Result<ApiModels.ResellerListResponse>() {
            @Override
            public void onSuccess(ApiModels.ResellerListResponse data) {
                // A reply can arrive after the user has left, so UI updates are skipped once
                // finishing, and replies from an older search are dropped.
                if (isFinishing() || seq != loadSeq) return;
                adapter.submit(data.resellers);
                // The count label uses the server's total rather than the size of the submitted
                // list.
                count.setText(getString(R.string.resellers_count, data.total));
                // The empty state is checked after submit so that it reflects the new contents; a
                // query with no matches shows the empty view.
                empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(String message) {
                // Errors from superseded loads, or loads that finish after the screen is closing,
                // are dropped in the same way as successful replies.
                if (isFinishing() || seq != loadSeq) return;
                // Only report errors when there is nothing to show.
                if (adapter.isEmpty()) toast(message);
            }
        });
    }

    private void copyId(ApiModels.Reseller reseller) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Returns silently if the clipboard service is unavailable, so no toast claims a copy that
        // did not happen.
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("Zago ID", reseller.shownId()));
        // From Android 13 (TIRAMISU) the system shows its own clipboard confirmation, so the toast
        // appears only on older versions and the user never sees two notices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            toast(getString(R.string.id_copied));
        }
    }

    private void openWhatsApp(ApiModels.Reseller reseller) {
        // A null, empty or whitespace-only number stops here with a toast instead of opening a
        // broken link.
        if (reseller.whatsapp == null || reseller.whatsapp.trim().isEmpty()) {
            toast(getString(R.string.no_whatsapp));
            return;
        }
        // Normalize to international digits, with 880 as the default country code.
        String number = Numbers.whatsappNumber(reseller.whatsapp, "880");
        String url = "https://wa.me/" + number;
        String first = firstMessage();
        // The text parameter is added only when a template produced a message; Uri.encode escapes
        // spaces and symbols so the whole message stays one parameter value.
        if (!first.isEmpty()) {
            url += "?text=" + Uri.encode(first);
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            toast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Builds the pre-filled first message from the configured reseller chat template,
     * with placeholders substituted. Returns an empty string when no template is set.
     */
    private String firstMessage() {
        // Reads the config already held without fetching it; a null config or a missing template
        // yields an empty string, and the link then carries no text.
        ApiModels.AppConfig config = AppConfigManager.get(this).current();
        String template = (config != null && config.resellerChatTemplate != null)
                ? config.resellerChatTemplate.trim() : "";
        if (template.isEmpty()) return "";

        // Uses the cached signed-in user; missing profile or account data makes the name or ID
        // placeholder become an empty string.
        ApiModels.MeResponse me = UserRepository.cached();
        String name = (me != null && me.profile != null) ? me.profile.name : "";
        String id = "";
        if (me != null && me.account != null) {
            // The short ID is preferred; the full account id is used only when the short one is
            // null or empty.
            id = (me.account.shortId != null && !me.account.shortId.isEmpty())
                    ? me.account.shortId : me.account.id;
        }
        return template
                .replace("{app}", getString(R.string.app_name))
                .replace("{name}", name != null ? name : "")
                .replace("{id}", id);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the search box's window token, then clears focus so the
        // cursor leaves the field.
        if (imm != null) imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        searchBox.clearFocus();
    }

    private void toast(String message) {
        // Null or empty messages are skipped, so callers can pass server error text without
        // checking it first.
        if (message == null || message.isEmpty()) return;
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Removes any queued delayed search so it cannot start a load after the activity is
        // destroyed.
        if (pendingSearch != null) main.removeCallbacks(pendingSearch);
        super.onDestroy();
    }
}
