/*
 * Signs in as u1002 and calls the app's own API service directly with synchronous execute() calls.
 * It checks the list of VIP plans, buys level 1 and sends level 2 to user 1004. It then checks the
 * wallet deductions and the SVIP progress those spends produce. With the wallet set below the
 * level 3 price, the purchase must be refused and the balance left as it was. Finally, starting
 * the two VIP screens must leave each of them finishing.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.StoreSteps.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.SVIP_Previlege;
import com.calbetro.zagolive.activity.Vip_send_gift_Activity;
import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.ApiService;
import com.calbetro.zagolive.network.room.model.MySvipResponse;
import com.calbetro.zagolive.network.room.model.MyVipResponse;
import com.calbetro.zagolive.network.room.model.VipActionRequest;
import com.calbetro.zagolive.network.room.model.VipActionResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;
import stubs.backend.State;

/**
 * Job 133: VIP is bought and sent through the app's legacy calls and shows as mine (and another's);
 * the diamonds spent count towards SVIP. The SVIP privileges and VIP send screens close at once, as
 * the code has them.
 */
@RunWith(RobolectricTestRunner.class)
public class VipTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void buysAndSendsVipAndEarnsSvip() throws Exception {
        MainActivity main = signIn("nadia@mail.example");
        ApiService api = ApiClient.getInstance(main).getApiService();
        State.User nadia = backend.state().user("u1002");
        // The backend offers exactly three VIP plans.
        assertEquals(3, api.getVipList().execute().body().getData().size());

        assertTrue(api.purchaseVip(new VipActionRequest(1)).execute().body().isSuccess());
        MyVipResponse mine = api.getMyVip().execute().body();
        assertEquals("VIP1", mine.getData().getVipLevel());
        assertEquals(30, mine.getData().getDaysLeft());
        assertTrue(api.sendVip(new VipActionRequest(2, "1004")).execute().body().isSuccess());
        assertEquals("VIP2", api.getUserVip("u1004").execute().body().getData().getVipLevel());
        // Worked: 40000 - 2500 - 6000 = 31500, one deduction for the purchase and one for the
        // send, taken from a starting balance of 40000.
        assertEquals(40000 - 2500 - 6000, nadia.wallet("DIAMOND"));

        MySvipResponse svip = api.getMySvip().execute().body();
        assertEquals("SVIP1", svip.getData().getCurrentSvip().getSvipLevel());
        // Worked: 2500 + 6000 = 8500 diamonds spent. Against the next level's 10000, that leaves
        // 1500 still needed.
        assertEquals(10000 - 8500, svip.getData().getNextSvip().getExpNeeded());

        synchronized (backend.state()) {
            // 9999 is below the level 3 price. The unchanged balance after the refusal shows the
            // failed purchase charged nothing.
            nadia.wallets.put("DIAMOND", 9999L);
        }
        VipActionResponse poor = api.purchaseVip(new VipActionRequest(3)).execute().body();
        assertEquals("Not enough diamonds", poor.getMessage());
        assertEquals(9999, nadia.wallet("DIAMOND"));

        // start() returns the created activity; isFinishing() being true means it called finish()
        // during startup.
        assertTrue(start(new Intent(main, SVIP_Previlege.class)).isFinishing());
        assertTrue(start(new Intent(main, Vip_send_gift_Activity.class)).isFinishing());
    }
}
