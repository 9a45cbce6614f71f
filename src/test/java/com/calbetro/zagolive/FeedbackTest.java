/*
 * Opens the help and feedback screen after a Google sign-in and checks its two tabs. It checks the
 * default fragment in the container, the picture sheet opened by the upload control, and the
 * empty-state text after switching to the second tab. The screen is started directly by intent
 * rather than from Main.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.calbetro.zagolive.activity.Feedback_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.fragment.FeedBack_Fragment;
import com.calbetro.zagolive.fragment.My_Feedback_Fragment;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 175: help and feedback opens on the feedback tab (picture sheet); my feedback shows none yet. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @Test
    public void feedbackTabThenMyFeedback() {
        SignInTest.pickGoogleAccount(launch(), "faye@mail.example", "Faye");
        follow(MainActivity.class);
        // An explicit intent starts the screen, which is cast straight to its activity class.
        Feedback_Activity feedback = (Feedback_Activity) start(
                new Intent(RuntimeEnvironment.getApplication(), Feedback_Activity.class));
        assertTrue(feedback.getSupportFragmentManager().findFragmentById(R.id.feedbackContainer)
                instanceof FeedBack_Fragment);
        feedback.findViewById(R.id.uploadImageId).performClick();
        // The bottom sheet is shown at once, so no wait is needed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        feedback.findViewById(R.id.myFeedbackTab).performClick();
        // The tab switch swaps the fragment asynchronously, so the check polls.
        waitFor(() -> feedback.getSupportFragmentManager().findFragmentById(R.id.feedbackContainer)
                instanceof My_Feedback_Fragment);
        // A freshly signed-in user has no feedback, so the empty-state text shows.
        assertTrue(visibleTexts(feedback).contains("No feedback yet"));
    }
}
