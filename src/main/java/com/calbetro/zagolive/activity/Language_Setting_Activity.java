/*
 * Lists four languages with a check mark each and lets the user pick one and confirm it. LANGS
 * ties each language tag to its confirm-button label and to the ids of its check image and row,
 * and checks holds the found image views in the same order. selected is set from the current app
 * locale at start and then by row taps, and apply reads it.
 */
package com.calbetro.zagolive.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;

/**
 * Language picker. Only English can be applied via
 * {@code AppCompatDelegate.setApplicationLocales}; confirming any other
 * language shows a "coming soon" toast instead of switching.
 */
public class Language_Setting_Activity extends AppCompatActivity {

    // language tag, confirm label, check id, row id
    private static final Object[][] LANGS = {
            {"en", "Confirm", R.id.checkEnId, R.id.rowEnId},
            {"bn", "নিশ্চিত করুন", R.id.checkBnId, R.id.rowBnId},
            {"hi", "पुष्टि करें", R.id.checkHiId, R.id.rowHiId},
            {"ar", "تأكيد", R.id.checkArId, R.id.rowArId},
    };

    /**
     * Index i matches LANGS row i.
     */
    private final ImageView[] checks = new ImageView[LANGS.length];
    private TextView confirm;
    /**
     * Index into LANGS of the highlighted language.
     */
    private int selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_language_setting);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        findViewById(R.id.backId).setOnClickListener(v -> finish());
        confirm = findViewById(R.id.confirmId);

        // Open on the current app language.
        String current = currentTag();
        selected = 0;
        for (int i = 0; i < LANGS.length; i++) {
            // Prefix match on the language tag, e.g. a current "bn" selects index 1; a language
            // not in the list keeps English.
            if (current.startsWith((String) LANGS[i][0])) selected = i;
        }
        for (int i = 0; i < LANGS.length; i++) {
            final int index = i;
            checks[i] = findViewById((int) LANGS[i][2]);
            View row = findViewById((int) LANGS[i][3]);
            row.setOnClickListener(v -> select(index));
        }
        // Draws the check marks and the confirm label for the starting choice.
        select(selected);

        confirm.setOnClickListener(v -> apply());
    }

    private void select(int index) {
        selected = index;
        // Only the chosen row's check is drawn as on, and the confirm button switches to that
        // language's own label.
        for (int i = 0; i < checks.length; i++) {
            checks[i].setImageResource(i == index ? R.drawable.language_check_on : R.drawable.language_check_off);
        }
        confirm.setText((String) LANGS[index][1]);
    }

    private void apply() {
        String tag = (String) LANGS[selected][0];
        if (!"en".equals(tag)) {
            // Only English can be applied for now.
            Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_SHORT).show();
            return;
        }
        // Locales are left alone when English is already active, and the screen closes either way.
        if (!currentTag().startsWith(tag)) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag));
        }
        finish();
    }

    /** Language of the current primary app locale, or "en" if none is set. */
    private static String currentTag() {
        LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
        // getLanguage returns only the language part, so "en-US" is compared as "en".
        return locales.isEmpty() || locales.get(0) == null ? "en" : locales.get(0).getLanguage();
    }
}
