package com.calbetro.zagolive.utils;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.yalantis.ucrop.R;
import com.yalantis.ucrop.UCropActivity;

/**
 * {@code UCropActivity} whose top toolbar is padded by the system-bar top inset, so it is
 * not drawn behind the status bar. The toolbar's height grows by the same inset when it
 * has a fixed height.
 */
public class UCropEdgeToEdgeActivity extends UCropActivity {

    /**
     * Runs after the base class has built its layout, so the toolbar view exists by now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) return;
        // Original padding and height are read once, outside the listener, so each inset dispatch
        // replaces the top padding instead of adding to it again.
        int padLeft = toolbar.getPaddingLeft();
        int padRight = toolbar.getPaddingRight();
        int padBottom = toolbar.getPaddingBottom();
        int baseHeight = toolbar.getLayoutParams() != null
                ? toolbar.getLayoutParams().height : 0;
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(padLeft, bars.top, padRight, padBottom);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // Only a fixed height grows. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative and
            // skipped.
            if (lp != null && baseHeight > 0) {
                lp.height = baseHeight + bars.top;
                v.setLayoutParams(lp);
            }
            return insets;
        });
        // Asks for a dispatch so the listener runs even if insets were already handed out before
        // it was set.
        ViewCompat.requestApplyInsets(toolbar);
    }
}
