/*
 * Covers the me tab: its profile fields from the backend, copying the ID, each menu row's target
 * screen, the share text with and without a configured message, and buying from the
 * entry-animation store. signedInProfile and text are shared with other test classes.
 * signedInProfile signs in, mounts the profile fragment directly onto MainActivity and returns its
 * root once the ID has loaded. A @Before step clears the stored tokens, so every test signs in
 * afresh.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calbetro.zagolive.activity.*;
import com.calbetro.zagolive.activity.diamond_seller.Diamond_Activity;
import com.calbetro.zagolive.fragment.Profile_Fragment;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.TokenStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.State;

/**
 * Job 29: the me tab shows my profile (decorations, counts, diamonds and stars, place, age); job
 * 30: copy my ID; its rows each open their screen, the monitor row among them for a monitor; job
 * 166: the share row shares the app, and the entry-animation row opens that store page.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // The returned backend is not kept; the share test fetches it again with backend() where
        // it needs the state.
        backend();
    }

    @Before
    public void signedOut() {
        TokenStore.get(RuntimeEnvironment.getApplication()).clear();
    }

    /** Signs in from the launcher, then shows the me tab on Main. */
    static View signedInProfile(String email, String name) {
        SignInTest.pickGoogleAccount(launch(), email, name);
        MainActivity main = follow(MainActivity.class);
        Profile_Fragment me = new Profile_Fragment();
        // commitNow attaches the fragment synchronously, so requireView below already has a view.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, me).commitNow();
        View root = me.requireView();
        // The ID label reads "ID: " plus the number only after the profile data arrives, so this
        // marks the profile as loaded.
        waitFor(() -> text(root, R.id.userIDTVId).startsWith("ID: "));
        return root;
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if root
        // has no view with that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsMyProfileCopiesMyIdAndEachRowOpensItsScreen() {
        View me = signedInProfile("nadia@mail.example", "Nadia Agency");
        // The expected values are the backend's seeded record for this account, not results of the
        // test's actions.
        assertEquals("Nadia Agency", text(me, R.id.userProfileNameTV));
        assertEquals("ID: 1002", text(me, R.id.userIDTVId));
        assertEquals("Chattogram, Bangladesh", text(me, R.id.userLocationId));
        assertEquals("Online", text(me, R.id.onelineTextStatus));
        assertEquals("40000", text(me, R.id.myDiamondTVId));
        assertEquals("0", text(me, R.id.myStartTVId));
        assertEquals("1", text(me, R.id.userTotalFriendsTVId));
        assertEquals("2", text(me, R.id.userTotalFollowersTVId));
        assertEquals("1", text(me, R.id.userTotalFollowingTVId));
        // Only checks that an age was filled in, not its value.
        assertNotEquals("?", text(me, R.id.ageTV));
        // The decoration frame becomes visible only later, hence the wait; for this account the
        // badge box stays hidden and the role label shows.
        waitFor(() -> me.findViewById(R.id.userProfileFrameId).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, me.findViewById(R.id.userProfileBadgeBoxId).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.userRoleId).getVisibility());

        me.findViewById(R.id.userIDCopyId).performClick();
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the bare number, without the "ID: " prefix that the label shows.
        assertEquals("1002", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Each pair is a row's view id and the activity class its click must start; the monitor
        // row and the followers box are included.
        Object[][] rows = {
                {R.id.editProfileId, Edit_Profile_Activity.class}, {R.id.diamondId, Diamond_Activity.class},
                {R.id.totalStarId, My_Agency_Activity.class}, {R.id.itemStoreId, Item_Store_Activity.class},
                {R.id.myBagId, My_Bag_Activity.class}, {R.id.myWalletId, My_Wallet_Activity.class},
                {R.id.withdrawId, Withdraw_Activity.class},
                {R.id.historyId, History_Activity.class}, {R.id.myLevelId, My_Level_Activity.class},
                {R.id.myTaskId, My_Task_Activity.class}, {R.id.rewardId, My_Reward_Activity.class},
                {R.id.myDataId, My_Data_Activity.class}, {R.id.inviteFriendId, Invitation_Bonus_Activity.class},
                {R.id.settingsId, Settings_Activity.class}, {R.id.helpId, Feedback_Activity.class},
                {R.id.hostCenterId, com.calbetro.zagolive.activity.work_center.Agency_center_Activity.class},
                {R.id.monitorPanelId, MonitorPanelActivity.class},
                {R.id.profileFollowersBoxId, PeopleActivity.class},
        };
        // Drains intents started during sign-in, so each nextStarted below returns only what one
        // click started.
        while (nextStarted() != null) { }
        for (Object[] row : rows) {
            me.findViewById((Integer) row[0]).performClick();
            Intent next = nextStarted();
            // A row that starts nothing fails with the expected class's simple name in the
            // message.
            assertNotNull("row " + ((Class<?>) row[1]).getSimpleName(), next);
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void shareRowSharesTheAppAndEntryAnimationRowSellsEntries() throws Exception {
        View me = signedInProfile("rafi@mail.example", "Rafi Host");
        // Both expected texts end with two newlines and the backend's download page URL.
        String link = "\n\n" + backend().baseUrl() + "pages/download";
        assertEquals("Join me live on the app!" + link, shared(me));
        State st = backend().state();
        synchronized (st) {
            // With shareMessage removed from the backend config, a refresh makes the app fall back
            // to its built-in message; the link part stays the same.
            st.config.remove("shareMessage");
        }
        AppConfigManager.get(me.getContext()).refresh(null);
        // Waits for the refreshed config, so the next share reads the fallback and not the cached
        // message.
        waitFor(() -> AppConfigManager.get(me.getContext()).current().shareMessage == null);
        assertEquals("Join me live!" + link, shared(me));

        me.findViewById(R.id.entryAnimationId).performClick();
        View store = follow(Live_Entry_Animation_Activity.class).getWindow().getDecorView();
        // Buys an item through the shared store steps; a toast naming the item reports success.
        StoreSteps.tap(store, "Sports Car", "Buy");
        StoreSteps.confirm();
        waitFor(() -> "Bought Sports Car".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the share row; the text of the share intent inside the chooser it starts. */
    private static String shared(View me) {
        // Clears earlier started intents, so the chooser found next is the one this tap started.
        while (nextStarted() != null) { }
        me.findViewById(R.id.shareAppId).performClick();
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The share text sits in the intent wrapped inside the chooser, not on the chooser itself.
        return chooser[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }
}
