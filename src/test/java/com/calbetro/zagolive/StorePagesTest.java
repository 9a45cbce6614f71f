/*
 * Signs in as a seeded user, opens each single-category store activity from Main in turn and
 * checks that its title and a known item name show. The last page opened, the theme page, is then
 * used to buy, wear and take off one item. Checks go both to the screen (toasts, row labels) and
 * to the stub backend's state for user u1004: the diamond wallet and the worn items by category.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.StoreSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calbetro.zagolive.activity.Crown_Activity;
import com.calbetro.zagolive.activity.Live_Entry_Animation_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Package_Theme_Activity;
import com.calbetro.zagolive.activity.VVip_Package_Activity;
import com.calbetro.zagolive.activity.Vip_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/**
 * Job 132: each single-category store page lists its category under its title; on one, an item
 * is bought (forever), worn and taken off.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePagesTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void eachPageListsItsCategoryAndBuysAndWears() {
        MainActivity main = signIn("mina@mail.example");
        // Each entry is the activity class, then the title text, then an item name expected on
        // that page; the theme page is last because the buy steps act on the root left by the
        // loop.
        Object[][] pages = {
                {Vip_Activity.class, "VIP Package", "VIP Badge"},
                {VVip_Package_Activity.class, "VVIP Package", "VVIP Badge"},
                {King_Package_Activity.class, "KING Package", "King Badge"},
                {Crown_Activity.class, "CROWN Package", "Crown Badge"},
                {Live_Entry_Animation_Activity.class, "Live Entry animation", "Dragon Ride"},
                {Package_Theme_Activity.class, "Package Theme", "Night Sky"}};
        View root = null;
        for (Object[] page : pages) {
            Activity screen = start(new Intent(main, (Class<?>) page[0]));
            root = screen.getWindow().getDecorView();
            assertNotNull(text(root, (String) page[1]));
            assertNotNull(text(root, (String) page[2]));
        }

        tap(root, "Night Sky", "Buy");
        confirm();
        waitFor(() -> "Bought Night Sky".equals(ShadowToast.getTextOfLatestToast()));
        // 1200 - 800 = 400: the seeded diamonds less what Night Sky cost.
        assertEquals(1200 - 800, backend.state().user("u1004").wallet("DIAMOND"));
        tap(root, "Night Sky", "Use");
        waitFor(() -> "Now using Night Sky".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(text(root, "Forever · In use"));
        // Worn items are keyed by category, and the THEME slot must now hold item id 9, the one
        // just bought.
        assertEquals(9, backend.state().store.worn("u1004").get("THEME").itemId);
        tap(root, "Night Sky", "Remove");
        // Remove is checked only on the backend: the user's worn map must become empty.
        waitFor(() -> backend.state().store.worn("u1004").isEmpty());
    }
}
