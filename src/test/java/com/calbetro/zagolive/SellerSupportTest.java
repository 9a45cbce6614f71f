/*
 * Checks that a seller whose account is unverified reaches customer support from the profile's
 * centre dialog, with the support link set to a custom URL before any test runs.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

/** Job 176: an unverified seller's centre row offers customer support, a WhatsApp link here. */
@RunWith(RobolectricTestRunner.class)
public class SellerSupportTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend backend = backend();
        // Edits the shared backend state under its lock, the same lock other tests take to read
        // it.
        synchronized (backend.state()) {
            backend.state().links.get("customer_support").url = "https://wa.me/8801700000000";
            backend.state().user("u1003").sellerVerified = false;
        }
    }

    @Test
    public void unverifiedSellerReachesSupportOnWhatsApp() {
        ProfileTest.signedInProfile("karim@mail.example", "Karim Seller").findViewById(R.id.hostCenterId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.sellerDialogSupportId).performClick();
        // A one-slot array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals.
        Intent[] seen = new Intent[1];
        waitFor(() -> (seen[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_VIEW, seen[0].getAction());
        assertEquals("https://wa.me/8801700000000", seen[0].getDataString());
    }
}
