package com.calbetro.zagolive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ChatRepository;
import com.calbetro.zagolive.network.model.ApiModels;

/** The landing screen after sign-in. */
public class MainActivity extends AppCompatActivity {

    /** Bottom tab to show ("home", "chat", ...). */
    public static final String EXTRA_TAB = "tab";
    /** Page inside that tab. */
    public static final String EXTRA_SUB_TAB = "sub_tab";

    /** Unread chat messages, as last counted by the server. */
    private int unread;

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
    }

    /** Asks the server for the unread chat count again; a failure keeps the last count. */
    public void refreshUnread() {
        new ChatRepository(this).unread(new ChatRepository.Result<ApiModels.UnreadResponse>() {
            @Override public void onSuccess(ApiModels.UnreadResponse data) {
                unread = data.unread;
            }
            @Override public void onError(String message) { }
        });
    }
}
