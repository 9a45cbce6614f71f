/*
 * Seeds two extra gift senders for user u1001, then opens that user's profile, goes to its top
 * supporters screen and reads each period's page. The day page shows its top three in fixed views
 * and later ranks in a list. Week and month are checked by their first place, and tapping the
 * month's first place opens that supporter's public profile. page() finds a period's fragment by
 * its pager tag and waits until its scroll view shows.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Public_Profile_Activity;
import com.calbetro.zagolive.activity.Top_Supporter_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;
import stubs.backend.SocialArea;
import stubs.backend.State;

/** Job 42: a user's top supporters by day, week and month, three on top and the rest listed. */
@RunWith(RobolectricTestRunner.class)
public class SupportersTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend backend = backend();
        // New users and gifts are added under the same lock that other writes to the state take in
        // these tests.
        synchronized (backend.state()) {
            // Two more senders today, so the day has a list below its top three.
            for (long diamonds : new long[]{900, 100}) {
                State.User fan = backend.state().newUser();
                fan.name = "Fan " + diamonds;
                SocialArea.Gift g = new SocialArea.Gift();
                g.from = fan.id;
                g.to = "u1001";
                g.diamonds = diamonds;
                // Stamped with the current time so that the gift counts in the day period.
                g.at = System.currentTimeMillis();
                backend.state().social.gifts.add(g);
            }
        }
    }

    @Test
    public void supportersByPeriod() {
        Public_Profile_Activity p = PublicProfileTest.signedInProfileOf("mina@mail.example", "Mina Viewer", "u1001");
        p.findViewById(R.id.topSupporterListId).performClick();
        Top_Supporter_Activity top = follow(Top_Supporter_Activity.class);

        View day = page(top, 0);
        assertEquals("Fan 900", ProfileTest.text(day.findViewById(R.id.spFirstId), R.id.spNameId));
        assertEquals("Mina Viewer", ProfileTest.text(day.findViewById(R.id.spSecondId), R.id.spNameId));
        assertEquals("Karim Seller", ProfileTest.text(day.findViewById(R.id.spThirdId), R.id.spNameId));
        RecyclerView rest = day.findViewById(R.id.spListId);
        // Exactly one row below the top three, since Fan 100 is the only day sender ranked past
        // third.
        assertEquals(1, rest.getChildCount());
        assertEquals("Fan 100", ProfileTest.text(rest.getChildAt(0), R.id.spNameId));
        assertEquals("4", ProfileTest.text(rest.getChildAt(0), R.id.spRankId));

        top.findViewById(R.id.tabWeeklyId).performClick();
        assertEquals("Nadia Agency", ProfileTest.text(page(top, 1).findViewById(R.id.spFirstId), R.id.spNameId));
        top.findViewById(R.id.tabMonthlyId).performClick();
        View month = page(top, 2).findViewById(R.id.spFirstId);
        assertEquals("Karim Seller", ProfileTest.text(month, R.id.spNameId));
        // The month's first place is checked by name and by its diamond total as shown text.
        assertEquals("4200", ProfileTest.text(month, R.id.spDiamondsId));

        month.performClick();
        Public_Profile_Activity karim = follow(Public_Profile_Activity.class);
        // The profile opened from that card must be for u1003, the id of the user shown first for
        // the month.
        assertEquals("u1003", karim.getIntent().getStringExtra(Public_Profile_Activity.EXTRA_USER_ID));
    }

    /** The pager's page for that period, once its list has loaded. */
    private static View page(Top_Supporter_Activity top, int index) {
        View[] view = new View[1];
        waitFor(() -> {
            // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id,
            // which is the page position unless the adapter overrides it.
            androidx.fragment.app.Fragment f = top.getSupportFragmentManager().findFragmentByTag("f" + index);
            view[0] = f != null ? f.getView() : null;
            // A visible scroll view marks the page as loaded; until then the fragment or its view
            // may be missing, and view[0] is null.
            return view[0] != null && view[0].findViewById(R.id.spScrollId).getVisibility() == View.VISIBLE;
        });
        return view[0];
    }
}
