/*
 * Covers chat media end to end. One test pays for a photo through two confirmations, answers the
 * photo picker with a temporary file, and checks that the uploaded bytes come back from the
 * message's URL. The other posts an image message straight into the backend and opens it in the
 * full-screen viewer. mediaRow finds the first row whose media box is showing.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.ChatListTest.*;
import static com.calbetro.zagolive.ChatTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Chat_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.MediaViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.backend.ChatArea;

/** Job 58: a picked photo is uploaded and sent (and paid for); job 59: chat media opens full screen and saves. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    /** The first row of the chat showing a media box. */
    static View mediaRow(Chat_Activity chat) {
        // Only laid-out children are scanned, so this returns null until the media row has been
        // bound; callers poll it with waitFor.
        RecyclerView list = chat.findViewById(R.id.chatListId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View box = list.getChildAt(i).findViewById(R.id.msgMediaBoxId);
            if (box != null && box.getVisibility() == View.VISIBLE) return box;
        }
        return null;
    }

    @Test
    public void pickedPhotoIsUploadedSentAndPaid() throws Exception {
        MainActivity main = signIn("lina@mail.example", "Lina");
        String me = idOf("lina@mail.example");
        Chat_Activity chat = openChat(main, me, "u1001", "Rafi Host");
        // The fee area appears once the chat knows it charges, so the photo button is tapped only
        // after it shows.
        waitFor(() -> chat.findViewById(R.id.chatFeeAreaId).getVisibility() == View.VISIBLE);
        chat.findViewById(R.id.chatGiftId).performClick();
        // The first dialog names the price before the picker opens.
        assertEquals("Photo (20 diamonds)", dialogText(R.id.confirmOkTextId));
        tap(ShadowDialog.getLatestDialog(), R.id.confirmOkId);

        // The photo picker answers as the device would, with the chosen file.
        File photo = File.createTempFile("beach", ".jpg");
        // The temporary file holds a few fixed bytes; the end of the test compares the upload
        // against them byte for byte.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        // Robolectric records the intent the chat started for a result; replaying it with
        // RESULT_OK and a file Uri hands the chosen file back to the activity.
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // A second confirmation follows the pick and must be accepted before anything is uploaded.
        waitFor(() -> "Sending a photo costs 20 diamonds.".equals(dialogText(R.id.confirmMessageId)));
        tap(ShadowDialog.getLatestDialog(), R.id.confirmOkId);

        waitFor(() -> mediaRow(chat) != null);
        ChatArea.Message sent = lines(me, "u1001").get(0);
        assertEquals("IMAGE", sent.type);
        // The balance must have dropped by the 20-diamond fee, leaving 80.
        assertEquals(80, state().user(me).wallet("DIAMOND"));
        // The sent message's media URL is fetched over HTTP from the backend, and its contents
        // must match the temporary file exactly.
        try (java.io.InputStream in = new java.net.URL(sent.mediaUrl).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void mediaOpensFullScreenAndSaves() {
        MainActivity main = signIn("omar@mail.example", "Omar");
        String me = idOf("omar@mail.example");
        // The URL points at a file the backend serves under its base URL, so the viewer has a real
        // image to load.
        String url = state().baseUrl + "gifts/files/11.png";
        state().chat.post("u1003", me, "IMAGE", "[Photo]", url, System.currentTimeMillis());
        Chat_Activity chat = openChat(main, me, "u1003", "Karim Seller");
        waitFor(() -> mediaRow(chat) != null);
        mediaRow(chat).performClick();

        MediaViewActivity viewer = follow(MediaViewActivity.class);
        // For an IMAGE message the viewer shows the image view and keeps the video view gone.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.mediaImageId).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.mediaVideoId).getVisibility());
        viewer.findViewById(R.id.mediaSaveId).performClick();
        waitFor(() -> "Saved to gallery".equals(ShadowToast.getTextOfLatestToast()));
    }
}
