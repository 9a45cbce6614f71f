/*
 * Robolectric tests of the diamond recharge screens and the wallet, each run against the shared
 * stub backend from a fresh sign-in. The first goes from the profile's diamond box to the recharge
 * landing and checks country, balance and last recharge. It then picks the second card package,
 * checks the price label and the buy toast, and opens the reseller list to check its WhatsApp link
 * and chat target. The second opens my wallet, compares its diamond count with the profile's and
 * follows the withdraw row.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.ProfileTest.text;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Chat_Activity;
import com.calbetro.zagolive.activity.My_Wallet_Activity;
import com.calbetro.zagolive.activity.Recharge_from_Reseller_Activity;
import com.calbetro.zagolive.activity.Withdraw_Activity;
import com.calbetro.zagolive.activity.diamond_seller.Diamond_Activity;
import com.calbetro.zagolive.activity.diamond_seller.Diamond_Package_Activity;
import com.calbetro.zagolive.network.TokenStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 135: the recharge landing from the profile's diamond box; 137: its card packages (buying is
 * "coming soon"); 138: its resellers (chat, WhatsApp); 139: my wallet, and its withdraw row.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // The returned backend is not kept: these tests only act through the app's screens.
        backend();
    }

    @Before
    public void signedOut() {
        // Runs before each test so that tokens saved by an earlier sign-in do not carry over and
        // skip the sign-in screens.
        TokenStore.get(RuntimeEnvironment.getApplication()).clear();
    }

    @Test
    public void rechargeLandingPackagesAndResellers() {
        View me = ProfileTest.signedInProfile("mina@mail.example", "Mina Viewer");
        me.findViewById(R.id.diamondId).performClick();
        Diamond_Activity landing = follow(Diamond_Activity.class);
        View root = landing.getWindow().getDecorView();
        // The landing's data arrives after it opens. The balance and last recharge below are read
        // without waiting, once the country name has shown.
        waitFor(() -> "India".equals(text(root, R.id.countryNameTVId)));
        assertEquals("1,200", text(root, R.id.diamondBalanceTVId));
        // Only the start is checked; the bracketed rest of the text is not pinned.
        assertTrue(text(root, R.id.myLastRechargeTVId).startsWith("Last recharge: 1000 diamonds ("));

        landing.findViewById(R.id.visaMasterCardId).performClick();
        Diamond_Package_Activity packages = follow(Diamond_Package_Activity.class);
        RecyclerView list = packages.findViewById(R.id.diamondPackagesRecyclerView);
        waitFor(() -> list.getChildCount() == 3);
        // With no row tapped, the label ends with 100. Tapping the second row (index 1) changes it
        // to end with 450, so the label follows the selection. Only the end is matched, so any
        // prefix before the amount is ignored.
        assertTrue(text(packages.getWindow().getDecorView(), R.id.rechargeTVId).endsWith(" 100"));
        list.getChildAt(1).performClick();
        assertTrue(text(packages.getWindow().getDecorView(), R.id.rechargeTVId).endsWith(" 450"));
        packages.findViewById(R.id.rechargeButtonAreaId).performClick();
        // Buying is not available, so the button only shows this toast, which is read at once
        // without waiting.
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());

        // The landing is still reachable after packages was started, so its reseller tile can be
        // clicked directly.
        landing.findViewById(R.id.diamondSellerId).performClick();
        Recharge_from_Reseller_Activity sellers = follow(Recharge_from_Reseller_Activity.class);
        RecyclerView rows = sellers.findViewById(R.id.resellerListId);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("Karim Seller", text(rows.getChildAt(0), R.id.resellerNameId));
        rows.getChildAt(0).findViewById(R.id.resellerWhatsAppId).performClick();
        // The WhatsApp button starts an intent whose link holds the reseller's number.
        Intent wa = nextStarted();
        assertTrue(wa.getDataString().startsWith("https://wa.me/8801711000003"));
        rows.getChildAt(0).findViewById(R.id.resellerChatId).performClick();
        // The chat screen is opened for the reseller's user id, passed as the user_id extra.
        assertEquals("u1003", follow(Chat_Activity.class).getIntent().getStringExtra("user_id"));
    }

    @Test
    public void myWalletShowsTheBalanceAndOpensWithdraw() {
        View me = ProfileTest.signedInProfile("rafi@mail.example", "Rafi Host");
        me.findViewById(R.id.myWalletId).performClick();
        My_Wallet_Activity wallet = follow(My_Wallet_Activity.class);
        View root = wallet.getWindow().getDecorView();
        // The profile's diamond text is read once and is then the value the wallet must show when
        // loaded.
        String diamonds = text(me, R.id.myDiamondTVId);
        waitFor(() -> diamonds.equals(text(root, R.id.walletDiamondsId)));
        wallet.findViewById(R.id.walletWithdrawId).performClick();
        // follow is the only check that the withdraw row opens the withdraw screen.
        follow(Withdraw_Activity.class);
    }
}
