/*
 * Checks three store rules for seeded user u1003 through the item store screen and the stub
 * backend. store() sets the diamond balance under the backend state's lock, signs in, opens the
 * store on a category and returns the page's root view; buy() taps a row's Buy now and confirms.
 * Each test then waits for the toast and reads the wallet and the owned items from the backend
 * state.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.StoreSteps.*;
import static org.junit.Assert.*;

import android.view.View;

import com.calbetro.zagolive.activity.Item_Store_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.State;

/** The store's rules: no buying past the balance or twice, and one worn item per category. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

    private static Backend backend;
    /**
     * Read once per class; store() writes its wallet, so each test sets its own balance before it
     * acts.
     */
    private static State.User karim;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
        karim = backend.state().user("u1003");
    }

    /** Karim's store on the category, with that balance. */
    private static View store(String category, long diamonds) {
        // Taken under the same lock the other test writes to the state take, so this write does
        // not interleave with theirs.
        synchronized (backend.state()) {
            karim.wallets.put("DIAMOND", diamonds);
        }
        Item_Store_Activity.open(signIn("karim@mail.example"), category);
        return follow(Item_Store_Activity.class).getWindow().getDecorView();
    }

    private static void buy(View root, String name) {
        tap(root, name, "Buy now");
        confirm();
    }

    @Test
    public void cantBuyPastTheBalance() {
        // 4999 diamonds is below King Badge's price: the wallet must stay at 4999 and no ownership
        // of item 3 may be recorded.
        buy(store("KING", 4999), "King Badge");
        waitFor(() -> "Not enough diamonds".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4999, karim.wallet("DIAMOND"));
        assertNull(backend.state().store.find(karim.id, 3));
    }

    @Test
    public void cantBuyWhatIsOwnedAlready() {
        View root = store("CHAT_BUBBLE", 1000);
        // Only the tap happens here; the confirm is held back so the backend purchase below lands
        // between tap and confirm.
        tap(root, "Pink Bubble", "Buy now");
        State st = backend.state();
        synchronized (st) {
            // Buys item 10 straight in the backend state, charging the wallet; the confirm that
            // follows then meets an item the user already owns.
            st.store.buy(karim, 10, null);     // bought meanwhile, on another device
        }
        confirm();
        waitFor(() -> "Item already exists in your bag".equals(ShadowToast.getTextOfLatestToast()));
        // 1000 - 150 = 850: only the direct purchase charged the wallet, and the refused confirm
        // charged nothing more.
        assertEquals(1000 - 150, karim.wallet("DIAMOND"));
    }

    @Test
    public void wearingOneTakesOffTheOtherOfItsCategory() {
        View root = store("VEHICLE", 4000);
        buy(root, "Sports Car");
        waitFor(() -> "Bought Sports Car".equals(ShadowToast.getTextOfLatestToast()));
        buy(root, "Dragon Ride");
        waitFor(() -> "Bought Dragon Ride".equals(ShadowToast.getTextOfLatestToast()));
        tap(root, "Sports Car", "Use");
        waitFor(() -> "Now using Sports Car".equals(ShadowToast.getTextOfLatestToast()));
        tap(root, "Dragon Ride", "Use");
        waitFor(() -> "Now using Dragon Ride".equals(ShadowToast.getTextOfLatestToast()));

        // The second Use replaces the first in the VEHICLE slot: item 8 is worn, and item 7 is
        // still owned but no longer marked equipped.
        assertEquals(8, backend.state().store.worn(karim.id).get("VEHICLE").itemId);
        assertFalse(backend.state().store.find(karim.id, 7).equipped);
    }
}
