/*
 * Walks the item store as seeded user u1002 against the stub backend. The first test opens the
 * store on a category, checks the pager page and the balance label, then taps rows to see which
 * preview fills the dialog: a video view, an SVGA player or an image holding a PictureDrawable.
 * The second picks a validity from a row's days popup, waits for the price to follow, buys, and
 * checks wallet, expiry and balance label. It then uses and removes the item, checking the worn
 * map after each step.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.StoreSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.calbetro.zagolive.activity.Item_Store_Activity;
import com.opensource.svgaplayer.SVGAImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.State;
import stubs.backend.StoreState;

/**
 * Jobs 127–130: the item store opens on the asked category with the balance; a card previews its
 * asset in the player of its kind; buying at a chosen validity moves the balance and gives the item
 * until then; use and remove change what the user wears.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void opensOnACategoryAndPreviewsEachKindOfAsset() {
        Item_Store_Activity.open(signIn("nadia@mail.example"), "VEHICLE");
        Item_Store_Activity store = follow(Item_Store_Activity.class);
        View root = store.getWindow().getDecorView();
        // Opening on VEHICLE must select pager page 5.
        assertEquals(5, ((ViewPager2) store.findViewById(R.id.storePagerId)).getCurrentItem());
        // The balance is read from the backend first, and the label must then show that number as
        // text.
        String balance = String.valueOf(backend.state().user("u1002").wallet("DIAMOND"));
        waitFor(() -> balance.contentEquals(((TextView) store.findViewById(R.id.storeBalanceId)).getText()));

        row(text(root, "Sports Car")).performClick();
        Dialog video = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, video.findViewById(R.id.previewVideoId).getVisibility());
        // Each preview is dismissed before the next row is tapped, so only one preview dialog is
        // showing at a time.
        video.dismiss();
        row(text(root, "Dragon Ride")).performClick();
        SVGAImageView svga = ShadowDialog.getLatestDialog().findViewById(R.id.previewSvgaId);
        // The SVGA player's drawable may not be set when the dialog opens, so the check waits for
        // it.
        waitFor(() -> svga.getDrawable() != null);
        ShadowDialog.getLatestDialog().dismiss();

        ((ViewGroup) store.findViewById(R.id.storeTabRowId)).getChildAt(0).performClick();
        row(text(root, "Star Frame")).performClick();
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.previewImageId);
        // The wait ends only once the image view holds a PictureDrawable, not just any drawable.
        waitFor(() -> image.getDrawable() instanceof PictureDrawable);
    }

    @Test
    public void buysAtAChosenValidityThenUsesAndRemoves() {
        State.User nadia = backend.state().user("u1002");
        long before = nadia.wallet("DIAMOND");
        Item_Store_Activity.open(signIn("nadia@mail.example"), "FRAME");
        Item_Store_Activity store = follow(Item_Store_Activity.class);
        View root = store.getWindow().getDecorView();
        row(text(root, "Golden Ring")).findViewById(R.id.storeDaysAreaId).performClick();
        PopupMenu days = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener with the second menu item, as tapping that item would; the
        // row's price must then change to 1000.
        shadowOf(days).getOnMenuItemClickListener().onMenuItemClick(days.getMenu().getItem(1));
        waitFor(() -> "1000".contentEquals(
                ((TextView) row(text(root, "Golden Ring")).findViewById(R.id.storePriceId)).getText()));
        tap(root, "Golden Ring", "Buy now");
        confirm();
        waitFor(() -> "Bought Golden Ring".equals(ShadowToast.getTextOfLatestToast()));

        State st = backend.state();
        StoreState.Owned ring = st.store.find(nadia.id, 1);
        assertEquals(before - 1000, nadia.wallet("DIAMOND"));
        // The expiry must fall 30 days after now, within 60,000 ms: 30 × 24 × 3,600,000 =
        // 2,592,000,000 ms, so the second menu item gives 30 days.
        assertEquals(30 * 24 * 3600_000L, ring.expiresAt - System.currentTimeMillis(), 60_000);
        String balance = String.valueOf(before - 1000);
        waitFor(() -> balance.contentEquals(((TextView) store.findViewById(R.id.storeBalanceId)).getText()));

        tap(root, "Golden Ring", "Use");
        waitFor(() -> "Now using Golden Ring".equals(ShadowToast.getTextOfLatestToast()));
        // assertSame: the FRAME entry in the worn map must be the very Owned record found after
        // the purchase.
        assertSame(ring, st.store.worn(nadia.id).get("FRAME"));
        tap(root, "Golden Ring", "Remove");
        waitFor(() -> "Stopped using Golden Ring".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(st.store.worn(nadia.id).isEmpty());
    }
}
