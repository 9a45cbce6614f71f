package com.calbetro.zagolive.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.fragment.Audio_Fragment;
import com.calbetro.zagolive.fragment.Chat_Fragment;
import com.calbetro.zagolive.fragment.Home_Fragment;
import com.calbetro.zagolive.fragment.Profile_Fragment;
import com.calbetro.zagolive.network.ChatRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.FloatingRoomManager;
import com.calbetro.zagolive.utils.LocationReporter;

/**
 * The landing screen after sign-in: four tabs (home, party, chat, me) on the notched bottom bar,
 * whose centre button opens the Go-Live tray. Each tab's fragment is made the first time it is
 * shown and kept; hidden tabs are held at STARTED, so only the shown one is resumed.
 */
public class MainActivity extends AppCompatActivity {

    /** Bottom tab to show ("home", "chat", ...). */
    public static final String EXTRA_TAB = "tab";
    /** Page inside that tab. */
    public static final String EXTRA_SUB_TAB = "sub_tab";

    private static final String[] TABS = {"home", "party", "chat", "me"};
    private static final int[] TAB_AREAS = {R.id.homeAreaId, R.id.audioAreaId, R.id.chatAreaId, R.id.profileAreaId};
    private static final int[] TAB_ICONS = {R.id.homeImg, R.id.audioImg, R.id.chatImg, R.id.profileImg};
    private static final int[] TAB_TEXTS = {R.id.homeTxt, R.id.audioTxt, R.id.chatTxt, R.id.profileTxt};

    /** Unread chat messages, as last counted by the server. */
    private int unread;
    private String current;
    private TextView chatBadge;

    /** The notification prompt; location is asked for once it is answered. */
    private final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> startLocation());
    private final ActivityResultLauncher<String[]> locationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> LocationReporter.onPermissionResult(this));

    /** Brings the existing main screen forward (or starts it) on the given tab and page. */
    public static void openTab(Context context, String tab, int subTab) {
        context.startActivity(new Intent(context, MainActivity.class)
                .putExtra(EXTRA_TAB, tab)
                .putExtra(EXTRA_SUB_TAB, subTab)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        chatBadge = findViewById(R.id.chatBadgeId);
        for (int i = 0; i < TABS.length; i++) {
            String tab = TABS[i];
            findViewById(TAB_AREAS[i]).setOnClickListener(v -> showTab(tab, -1));
        }
        findViewById(R.id.GoLiveId).setOnClickListener(v ->
                startActivity(new Intent(this, Go_Live_Activity.class)));

        // After a recreation the fragment manager brings the tabs back; only the selection is repainted.
        route(savedInstanceState == null ? getIntent() : null,
                savedInstanceState == null ? "home" : savedInstanceState.getString(EXTRA_TAB, "home"));
        askNotifications();
    }

    /** A push notification or openTab while this screen is open (CLEAR_TOP | SINGLE_TOP). */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        route(intent, current);
    }

    /** The intent's tab and page; with none (a push) the shown tab stays. */
    private void route(Intent intent, String fallback) {
        String tab = intent != null ? intent.getStringExtra(EXTRA_TAB) : null;
        showTab(tab != null ? tab : fallback, intent != null ? intent.getIntExtra(EXTRA_SUB_TAB, -1) : -1);
    }

    /** Shows the tab (an unknown name shows home); subTab >= 0 picks the home feed. */
    private void showTab(String tab, int subTab) {
        int index = 0;
        for (int i = 0; i < TABS.length; i++) if (TABS[i].equals(tab)) index = i;
        current = TABS[index];
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        Fragment shown = null;
        for (String t : TABS) {
            Fragment f = fm.findFragmentByTag(t);
            if (t.equals(current)) {
                if (f == null) tx.add(R.id.mainFrameId, f = newTab(t), t);
                tx.show(f).setMaxLifecycle(f, Lifecycle.State.RESUMED);
                shown = f;
            } else if (f != null) {
                tx.hide(f).setMaxLifecycle(f, Lifecycle.State.STARTED);
            }
        }
        tx.commitNow();
        if (shown instanceof Home_Fragment && subTab >= 0) ((Home_Fragment) shown).showPage(subTab);
        paintTabs(index);
    }

    private static Fragment newTab(String tab) {
        switch (tab) {
            case "party": return new Audio_Fragment();
            case "chat": return new Chat_Fragment();
            case "me": return new Profile_Fragment();
            default: return new Home_Fragment();
        }
    }

    private void paintTabs(int selected) {
        int on = ContextCompat.getColor(this, R.color.nav_item_select_text_color);
        int off = ContextCompat.getColor(this, R.color.nav_item_unselect_text_color);
        for (int i = 0; i < TABS.length; i++) {
            ((TextView) findViewById(TAB_TEXTS[i])).setTextColor(i == selected ? on : off);
            ((ImageView) findViewById(TAB_ICONS[i])).setColorFilter(i == selected ? on
                    : ContextCompat.getColor(this, R.color.nav_icon_gray));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_TAB, current);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUnread();
        FloatingRoomManager.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        FloatingRoomManager.getInstance().onActivityPaused(this);
        super.onPause();
    }

    /** Android 13+ asks for notifications first; the location report follows either answer. */
    private void askNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            startLocation();
        }
    }

    private void startLocation() {
        LocationReporter.start(this, locationPermission);
    }

    /** Asks the server for the unread chat count again; a failure keeps the last count. */
    public void refreshUnread() {
        new ChatRepository(this).unread(new ChatRepository.Result<ApiModels.UnreadResponse>() {
            @Override public void onSuccess(ApiModels.UnreadResponse data) {
                unread = data.unread;
                chatBadge.setText(String.valueOf(unread));
                chatBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            }
            @Override public void onError(String message) { }
        });
    }
}
