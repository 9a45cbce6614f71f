package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the backend stand-in on loopback (-Dphm.port, else a free port),
 * then the app from its launcher under Robolectric; prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @Test
    public void start() {
        Activity first = launch();
        waitFor(() -> true);
        System.out.println("Backend stand-in: " + System.getProperty("phm.baseUrl"));
        System.out.println("First screen: " + first.getClass().getSimpleName());
        for (String text : visibleTexts(first)) System.out.println("  " + text);
    }
}
