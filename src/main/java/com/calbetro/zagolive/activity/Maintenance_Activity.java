package com.calbetro.zagolive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;

import java.lang.ref.WeakReference;

/**
 * Maintenance screen shown by MaintenanceManager with the extra "maintenance_message". It stays
 * until {@link #dismiss()} closes it, and the app below resumes.
 */
public class Maintenance_Activity extends AppCompatActivity {

    /** The instance on screen; weak so a destroyed one is never kept. */
    private static WeakReference<Maintenance_Activity> shown = new WeakReference<>(null);

    private TextView message;

    /** Closes the shown maintenance screen, if any. */
    public static void dismiss() {
        Maintenance_Activity a = shown.get();
        if (a != null && !a.isFinishing()) a.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_maintenance);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        shown = new WeakReference<>(this);
        message = findViewById(R.id.maintenanceMessageId);
        showMessage(getIntent());

        // Back cannot reach the app under maintenance; it leaves the app instead.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { moveTaskToBack(true); }
        });
    }

    /** SINGLE_TOP brings a newer message to the screen already shown. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showMessage(intent);
    }

    @Override
    protected void onDestroy() {
        if (shown.get() == this) shown = new WeakReference<>(null);
        super.onDestroy();
    }

    private void showMessage(Intent intent) {
        String text = intent.getStringExtra("maintenance_message");
        message.setText(text != null && !text.trim().isEmpty()
                ? text : getString(R.string.maintenance_message_default));
    }
}
