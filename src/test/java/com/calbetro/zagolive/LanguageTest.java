/*
 * Drives the language screen from signed-in settings. Picking a second language row relabels the
 * confirm button, but confirming only shows a "Coming soon" toast and leaves the screen open.
 * Picking the English row and confirming finishes the screen and leaves the app-wide locale list
 * empty.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.calbetro.zagolive.activity.Language_Setting_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 171: another language is "coming soon" and keeps the screen; English applies and closes it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @Test
    public void onlyEnglishApplies() {
        SettingsTest.signedInSettings("lena@mail.example", "Lena").findViewById(R.id.languageSettingsId).performClick();
        Language_Setting_Activity language = follow(Language_Setting_Activity.class);
        TextView confirm = language.findViewById(R.id.confirmId);
        assertEquals("Confirm", confirm.getText().toString());

        language.findViewById(R.id.rowHiId).performClick();
        // Selecting a row changes the button's label at once, before anything is confirmed, so
        // this check shows the selection registered.
        assertEquals("पुष्टि करें", confirm.getText().toString());
        confirm.performClick();
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
        assertFalse(language.isFinishing());

        language.findViewById(R.id.rowEnId).performClick();
        confirm.performClick();
        assertTrue(language.isFinishing());
        // An empty application locale list means no per-app language was set, so the app keeps
        // following the system language.
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty());
    }
}
