package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;


import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.fragment.Top_Gifters_Fragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Job 169: the month's top gifters, top hosts (live time and days) and those in line for rewards;
 * nothing in the app hosts Top_Gifters_Fragment, so the test does (the party tab's leaderboard
 * sheet, which reads the same boards, is PartyTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class TopBoardsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    private static int rows(AppCompatActivity a, int id) {
        return ((RecyclerView) a.findViewById(id)).getChildCount();
    }

    @Test
    public void giftersHostsAndRewardsOfTheMonth() {
        TasksTest.signIn("tom@mail.example", "Tom");
        AppCompatActivity a = InviteScreensTest.host(new Top_Gifters_Fragment());
        waitFor(() -> rows(a, R.id.boardListId) == 4);
        List<String> texts = visibleTexts(a);
        List<String> order = Arrays.asList("Karim Seller", "Mina Viewer", "Nadia Agency", "Rafi Host");
        for (int i = 1; i < order.size(); i++) {
            assertTrue(texts.indexOf(order.get(i - 1)) < texts.indexOf(order.get(i)));
        }
        assertTrue(texts.contains("12,000"));

        a.findViewById(R.id.tabHosts).performClick();
        waitFor(() -> visibleTexts(a).contains("\u23F0 1 day, 2:03:04"));
        assertEquals(1, rows(a, R.id.boardListId));
        assertTrue(visibleTexts(a).contains("\uD83C\uDF3C 4 days"));

        a.findViewById(R.id.tabRewards).performClick();
        waitFor(() -> a.findViewById(R.id.rewardGiftersListId) != null
                && rows(a, R.id.rewardGiftersListId) == 2 && rows(a, R.id.rewardHostsListId) == 1);
        assertFalse(visibleTexts(a).contains("Nadia Agency"));
    }
}
