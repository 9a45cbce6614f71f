/*
 * Checks the bag screen for a seeded user through StoreSteps helpers that find rows and actions by
 * their visible text. The test stops using an equipped item, then expires the owned record in
 * backend state and tries to use it. It expects a refusal, and a reopened screen that offers the
 * item for purchase again.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.StoreSteps.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.My_Bag_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.State;
import stubs.backend.StoreState;

/**
 * Job 131: my bag shows only the items I own, with their use / remove toggle; an item past its
 * expiry can't be worn and shows as expired, to buy again.
 */
@RunWith(RobolectricTestRunner.class)
public class BagTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void showsMyItemsUntilTheyExpire() {
        MainActivity main = signIn("rafi@mail.example");
        main.startActivity(new Intent(main, My_Bag_Activity.class));
        My_Bag_Activity screen = follow(My_Bag_Activity.class);
        View bag = screen.getWindow().getDecorView();
        assertNotNull(text(bag, "My bag"));
        TextView validity = row(text(bag, "Golden Ring")).findViewById(R.id.storeValidityId);
        // The validity text ends with "In use" while the ring is equipped.
        assertTrue(validity.getText().toString().endsWith("In use"));
        assertFalse(visibleTexts(screen).contains("Star Frame"));
        tap(bag, "Golden Ring", "Remove");
        waitFor(() -> "Stopped using Golden Ring".equals(ShadowToast.getTextOfLatestToast()));

        // The Use button is found before expiry is forced, so the click acts on the row already on
        // screen.
        View use = action(bag, "Golden Ring", "Use");
        State st = backend.state();
        StoreState.Owned owned = st.store.find("u1001", 1);
        synchronized (st) {
            // One millisecond in the past makes the item expired at once, with no waiting.
            owned.expiresAt = System.currentTimeMillis() - 1;
        }
        use.performClick();
        waitFor(() -> "This item has expired".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(owned.equipped);

        // A fresh bag screen is opened to see the list as reloaded after the expiry.
        main.startActivity(new Intent(main, My_Bag_Activity.class));
        View again = follow(My_Bag_Activity.class).getWindow().getDecorView();
        assertNotNull(text(again, "Expired"));
        assertNotNull(action(again, "Golden Ring", "Buy now"));
    }
}
