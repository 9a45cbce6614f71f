/*
 * Robolectric tests drive the seller work-centre screens against one stub backend started for the
 * whole class, signed in as seller u1003, with u1004 as the user being recharged. Each test opens
 * a screen through the harness and clicks views. It then polls with waitFor until a toast, text or
 * started intent appears, and checks the backend State directly. The recharge and deposit helpers
 * script the multi-step flows that several tests share. Tests that change shared state, such as
 * the verified flag or the seller credit, put the seed value back at their end because the backend
 * outlives each test.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.Centres.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.work_center.Deposit_Diamond_Activity;
import com.calbetro.zagolive.activity.work_center.KYC_Activity;
import com.calbetro.zagolive.activity.work_center.Platform_policy_Activity;
import com.calbetro.zagolive.activity.work_center.Purchases_details_Activity;
import com.calbetro.zagolive.activity.work_center.Work_center_Activity;
import com.calbetro.zagolive.activity.work_center.Work_center_Recharge_histoy_Activity;
import com.calbetro.zagolive.activity.work_center.Work_center_deposit_history_Activity;
import com.calbetro.zagolive.activity.work_center.Work_center_diamond_recharge_Activity;
import com.calbetro.zagolive.activity.work_center.Work_center_diamond_seller_Activity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.backend.Backend;
import stubs.backend.State;
import stubs.backend.WalletArea;

/**
 * Jobs 142 and 147–154 as the seed seller Karim (SELLER_CREDIT 200000, 100K of stock bought);
 * rules: a recharge beyond the seller's credit moves nothing, a used transaction ID is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SellerCenterTest {

    /**
     * Shared by every test, so a state change made in one test is seen by the next unless it is
     * undone.
     */
    private static Backend backend;
    private State.User karim, mina;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    /**
     * Runs before each test, so every test starts signed in and holds fresh references to the two
     * users read from the shared state.
     */
    @Before
    public void signInAsKarim() {
        signIn("karim@mail.example", "Karim");
        karim = backend.state().user("u1003");
        mina = backend.state().user("u1004");
    }

    /**
     * Reads a TextView's text by id; a missing view or one that is not a TextView fails with an
     * exception rather than a failed assertion.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void workCenterHubOpensTheSellerCentreOnlyForTheSellerRole() {
        Work_center_Activity hub = open(Work_center_Activity.class);
        // The signed-in user is a seller, not an agency, so this row only shows a toast and starts
        // nothing.
        hub.findViewById(R.id.agencyCenterAreaId).performClick();
        assertEquals("You are not an agency", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.contactAreaId).getVisibility());
        // The click sits inside the condition, so each poll clicks again until the role data has
        // loaded and the seller centre is the screen started.
        waitFor(() -> {
            hub.findViewById(R.id.resellerAreaId).performClick();
            Intent next = nextStarted();
            return next != null && next.getComponent().getClassName().equals(Work_center_diamond_seller_Activity.class.getName());
        });
    }

    @Test
    public void unverifiedSellerIsSentToSupport() {
        // Unverified only for this test and set back to true at the end, because the backend state
        // is shared with later tests.
        karim.sellerVerified = false;
        Work_center_Activity hub = open(Work_center_Activity.class);
        waitFor(() -> {
            hub.findViewById(R.id.resellerAreaId).performClick();
            return "Your reseller account is not verified".equals(ShadowToast.getTextOfLatestToast());
        });
        hub.findViewById(R.id.contactAreaId).performClick();
        // Support opens a VIEW intent at the backend's own support page.
        assertEquals(backend.baseUrl() + "pages/support", nextOf(Intent.ACTION_VIEW).getDataString());
        karim.sellerVerified = true;
    }

    @Test
    public void sellerCentreShowsTheSellerCredit() {
        Work_center_diamond_seller_Activity centre = open(Work_center_diamond_seller_Activity.class);
        waitFor(() -> text(centre, R.id.userNameTVId).equals("Karim Seller"));
        // The credit is shown with grouping commas, so 200000 appears as 200,000; the commas are
        // stripped before comparing.
        assertEquals(String.valueOf(karim.wallet("SELLER_CREDIT")), text(centre, R.id.userDiamondsTVId).replace(",", ""));
        // Support opens the customer_support link the centre fetched.
        waitFor(() -> {
            centre.findViewById(R.id.supportId).performClick();
            Intent view = nextStarted();
            return view != null && (backend.baseUrl() + "pages/support").equals(view.getDataString());
        });
    }

    @Test
    public void rechargeHistoryListsEveryRecharge() {
        open(Work_center_diamond_recharge_Activity.class).findViewById(R.id.seeAllId).performClick();
        Work_center_Recharge_histoy_Activity history = follow(Work_center_Recharge_histoy_Activity.class);
        waitFor(() -> visibleTexts(history).contains("u1004"));
        assertTrue(visibleTexts(history).contains("Recharge history"));
    }

    @Test
    public void aSearchAnsweredAfterLeavingIsDropped() {
        // Builds the controller directly rather than through open, so the test can drive pause,
        // stop and destroy itself.
        ActivityController<Work_center_diamond_recharge_Activity> controller =
                Robolectric.buildActivity(Work_center_diamond_recharge_Activity.class).setup();
        Work_center_diamond_recharge_Activity screen = controller.get();
        ((EditText) screen.findViewById(R.id.searchETId)).setText("1004");
        screen.findViewById(R.id.searchButtonId).performClick();
        screen.findViewById(R.id.backButtonId).performClick();
        controller.pause().stop().destroy();
        // The search is still unanswered when the screen is destroyed; after the wait, its late
        // answer must not fill in the found user's name.
        settle(2_000);
        assertNotEquals("Mina Viewer", text(screen, R.id.userProfileNameId));
    }

    /** Searches the user, picks a package and confirms. */
    private Work_center_diamond_recharge_Activity recharge(String who) {
        Work_center_diamond_recharge_Activity screen = open(Work_center_diamond_recharge_Activity.class);
        ((EditText) screen.findViewById(R.id.searchETId)).setText(who);
        screen.findViewById(R.id.searchButtonId).performClick();
        // Waits for the searched user's profile before picking a package. Row 1 is the package
        // whose amount the recharge tests assert.
        waitFor(() -> text(screen, R.id.userProfileNameId).equals("Mina Viewer"));
        tapRow(screen.findViewById(R.id.packageRV), 1, 0);
        screen.findViewById(R.id.rechargeButtonId).performClick();
        // Confirms in the dialog that the recharge button opened; the outcome shows only as a
        // toast, so callers wait for it.
        tapInDialog(R.id.confirmBtnId);
        return screen;
    }

    @Test
    public void sellerRechargesAUserFromHisCredit() {
        long credit = karim.wallet("SELLER_CREDIT"), diamonds = mina.wallet("DIAMOND");
        Work_center_diamond_recharge_Activity screen = recharge("1004");
        waitFor(() -> "Recharge successful!".equals(ShadowToast.getTextOfLatestToast()));
        // Row 1 moves 5250 from the seller credit to the user's diamonds; a seed credit of 200000
        // ends at 194750.
        assertEquals(credit - 5250, karim.wallet("SELLER_CREDIT"));
        assertEquals(diamonds + 5250, mina.wallet("DIAMOND"));
        RecyclerView last = screen.findViewById(R.id.recentRechargeRV);
        // The recent list refreshes after the recharge and must hold at least two entries and at
        // most five.
        waitFor(() -> last.getAdapter().getItemCount() >= 2);
        assertTrue(last.getAdapter().getItemCount() <= 5);
    }

    @Test
    public void rechargeBeyondTheSellerCreditMovesNothing() {
        // 5000 is below the 5250 package, so the backend refuses the recharge; the credit is
        // restored to 200000 at the end.
        karim.wallets.put("SELLER_CREDIT", 5000L);
        long diamonds = mina.wallet("DIAMOND");
        // Searching by name rather than by id still finds the same user.
        recharge("Mina");
        waitFor(() -> "Insufficient seller credit".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5000L, karim.wallet("SELLER_CREDIT"));
        assertEquals(diamonds, mina.wallet("DIAMOND"));
        karim.wallets.put("SELLER_CREDIT", 200000L);
    }

    /** Picks the package, fills the payment form (bKash, the number, the transaction ID), submits. */
    private static void deposit(int row, String transactionId) {
        Deposit_Diamond_Activity screen = open(Deposit_Diamond_Activity.class);
        tapRow(screen.findViewById(R.id.diamondPackagesRV), row, 0);
        screen.findViewById(R.id.depositDiamondButtonAreaId).performClick();
        // The payment form is read from the dialog the deposit button just opened, so the package
        // row is picked before that click.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.paymentAccountId)).setText("01711000003");
        ((EditText) form.findViewById(R.id.paymentTrxId)).setText(transactionId);
        tapInDialog(R.id.paymentSubmitId);
    }

    @Test
    public void sellerDepositsForStockAndItWaitsForApproval() {
        // A fresh transaction ID, so the request is accepted but stays pending; row 0 is the
        // 50000-diamond package.
        deposit(0, "NEWTRX001");
        Purchases_details_Activity done = follow(Purchases_details_Activity.class);
        assertEquals("Request submitted", text(done, R.id.successTitleId));
        List<WalletArea.Deposit> all = WalletArea.of(backend.state()).deposits;
        // The newest deposit is the last one in the list.
        WalletArea.Deposit d = all.get(all.size() - 1);
        assertEquals("pending", d.status);
        assertEquals(50000, d.pack.get("diamonds").getAsInt());
    }

    @Test
    public void aUsedTransactionIdIsRefused() {
        // This ID is the one on the seed's approved deposit that the history test expects, so
        // submitting it again is refused.
        deposit(1, "8KX2P0QA71");
        waitFor(() -> "This transaction ID was already used".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void depositHistoryListsTheApprovedDeposit() {
        Work_center_deposit_history_Activity screen = open(Work_center_deposit_history_Activity.class);
        RecyclerView list = screen.findViewById(R.id.historyListId);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertTrue(visibleTexts(screen).contains("approved"));
        assertTrue(visibleTexts(screen).contains("Stock 100K\nTrx ID: 8KX2P0QA71"));
        // No row may print an unset field as the word null.
        assertFalse(visibleTexts(screen).contains("null"));
    }

    @Test
    public void policyShowsThePurchasedStockAndTheNextMilestone() {
        Platform_policy_Activity screen = open(Platform_policy_Activity.class);
        // With 100000 bought against a 500K milestone, progress is 100000 / 500000 = 20.0%.
        waitFor(() -> text(screen, R.id.totalPurchasedTv).equals("100000"));
        assertEquals("2000.00", text(screen, R.id.totalPointsTv));
        assertEquals("20.0% to next milestone (500K)", text(screen, R.id.nextMilestoneTv));
    }

    @Test
    public void kycFormAsksForBothSidesOfTheId() {
        KYC_Activity screen = open(KYC_Activity.class);
        waitFor(() -> text(screen, R.id.kycStatusId).equals("Verify your account"));
        ((EditText) screen.findViewById(R.id.kycNameId)).setText("Karim Uddin");
        ((EditText) screen.findViewById(R.id.kycIdNumberId)).setText("1990123456");
        // Both ID images are left unset, so the submit is refused even with the name and number
        // filled, and nothing is stored for the seller.
        screen.findViewById(R.id.kycSubmitId).performClick();
        assertEquals("Enter your name and ID number and upload both sides of your ID",
                ShadowToast.getTextOfLatestToast());
        assertNull(backend.state().kyc.get(karim.id));
    }
}
