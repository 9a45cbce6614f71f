/*
 * Runs the edit-profile screen end to end. It opens from the me tab, taps each listed row to show
 * and dismiss its sheet, saves the bio from its own screen, then changes the name and birthday and
 * checks the stored result in the backend state. editProfile waits for the name field to hold the
 * signed-in name before returning, so the screen has finished loading the profile when edits
 * begin. pickDate answers whatever date picker was shown last.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.calbetro.zagolive.activity.Bio_Activity;
import com.calbetro.zagolive.activity.Edit_Profile_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.State;

/**
 * Job 32: edit name and birthday; job 34: edit the bio; job 35: the height, weight, occupation,
 * language, photo and verify rows show their sheets.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    /**
     * Kept so the final checks can read the stored user under the state's lock.
     */
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    /** The me tab's edit button, for a user signed in with that name. */
    static Edit_Profile_Activity editProfile(String email, String name) {
        // Signs in and opens the profile tab through ProfileTest, then taps the edit button there.
        ProfileTest.signedInProfile(email, name).findViewById(R.id.editProfileId).performClick();
        Edit_Profile_Activity edit = follow(Edit_Profile_Activity.class);
        EditText input = edit.findViewById(R.id.userProfileNameETId);
        waitFor(() -> name.equals(input.getText().toString()));
        return edit;
    }

    /** Picks the date in the latest date picker, as a person would. */
    static void pickDate(int year, int month, int day) {
        // Assumes the last dialog is the date picker opened by the caller's click; the cast fails
        // if it is anything else.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so June passed in as 6 becomes 5 here.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the positive button to close the picker before the caller reads the shown
        // date.
        waitFor(() -> !picker.isShowing());
    }

    @Test
    public void editsNameBirthdayAndBioAndShowsTheSheets() {
        Edit_Profile_Activity edit = editProfile("lina@mail.example", "Lina");
        // Each row's sheet is dismissed before the next row is tapped, so the next getLatestDialog
        // refers to the sheet just opened.
        int[] sheets = {R.id.nameId, R.id.heightId, R.id.weightId, R.id.occupationId, R.id.nativeLanguageId,
                R.id.profilePhotoId, R.id.birthdayId, R.id.openCameraId, R.id.verifyButtonId};
        for (int id : sheets) {
            edit.findViewById(id).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(sheet.isShowing());
            sheet.dismiss();
        }

        edit.findViewById(R.id.bioId).performClick();
        Bio_Activity bio = follow(Bio_Activity.class);
        ((EditText) bio.findViewById(R.id.bioInputId)).setText("Music and chess");
        bio.findViewById(R.id.bioSaveId).performClick();
        // Waits for save to close the bio screen before editing on the profile screen again.
        waitFor(bio::isFinishing);

        ((EditText) edit.findViewById(R.id.userProfileNameETId)).setText("Lina Rahman");
        edit.findViewById(R.id.dobBoxId).performClick();
        pickDate(1999, 6, 15);
        // The picked date shows as year-month-day, so June 15, 1999 reads 1999-06-15.
        assertEquals("1999-06-15", ProfileTest.text(edit.getWindow().getDecorView(), R.id.dobTVId));
        edit.findViewById(R.id.updateButtonId).performClick();
        // Update closes the screen; the toast is read only after that.
        waitFor(edit::isFinishing);
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        // Reads under the state lock. The date of birth is kept in the social extras map keyed by
        // user id, not on the user record.
        synchronized (backend.state()) {
            State.User lina = backend.state().userByEmail("lina@mail.example");
            assertEquals("Lina Rahman", lina.name);
            assertEquals("Music and chess", lina.bio);
            assertEquals("1999-06-15", backend.state().social.extras.get(lina.id).dateOfBirth);
        }
    }
}
