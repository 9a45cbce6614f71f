/*
 * Drives a profile-photo change from end to end. The picker result is faked with a small PNG, the
 * app's crop activity is started by hand and confirmed, and its result goes back to the edit
 * screen. The test then checks the toast, the avatar URL stored under the user's uploads path, and
 * that fetching it returns the stored bytes.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;

import com.calbetro.zagolive.activity.Edit_Profile_Activity;
import com.calbetro.zagolive.utils.UCropEdgeToEdgeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import stubs.backend.Backend;
import stubs.backend.State;

/** Job 33: a picked photo is cropped, uploaded as the avatar and served back. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void pickedPhotoIsCroppedAndUploaded() throws Exception {
        Edit_Profile_Activity edit = EditProfileTest.editProfile("lina@mail.example", "Lina");
        edit.findViewById(R.id.userProfileImgEditId).performClick();

        // The device's photo picker gives back a picture.
        File photo = new File(edit.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 60 by 40 ARGB bitmap, saved as PNG, gives the picker result a real image
            // file to read.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = shadowOf(edit);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // The picker never runs; its result reaches the edit screen directly as a file Uri.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Then the app's crop screen: its toolbar's OK crops.
        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(UCropEdgeToEdgeActivity.class.getName(), cropIntent.getComponent().getClassName());
        Activity crop = start(cropIntent);
        ViewGroup toolbar = crop.findViewById(com.yalantis.ucrop.R.id.toolbar);
        // Child 1 of the uCrop toolbar is clicked as the crop action, which finishes the activity
        // with its result.
        toolbar.getChildAt(1).performClick();
        assertTrue(crop.isFinishing());
        // Clears earlier toasts so that the wait below only sees the toast from the upload.
        ShadowToast.reset();
        shadow.receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Photo updated", ShadowToast.getTextOfLatestToast());
        String url;
        // Holds the state object's lock while reading the user's avatar URL.
        synchronized (backend.state()) {
            State.User lina = backend.state().userByEmail("lina@mail.example");
            url = lina.avatarUrl;
            assertTrue(url, url.startsWith(backend.baseUrl() + "uploads/avatars/" + lina.id));
        }
        try (InputStream in = new URL(url).openStream()) {
            byte[] jpeg = in.readAllBytes();
            assertTrue(jpeg.length > 0);
            // Compares against the first stored file, which holds only while one file has been
            // uploaded in this JVM.
            assertArrayEquals(backend.state().social.files.values().iterator().next(), jpeg);
        }
    }
}
