/*
 * Lets the user edit their display name and date of birth, replace their avatar, and open several
 * option sheets, a bio screen and a verification dialog. onCreate binds the views, reads the
 * maximum name length from AppConfigManager, sets up the name field and image picker, and calls
 * loadProfile last. loadProfile's result sets the baseline name and DOB that saveName later
 * compares against. saveName sends an UpdateProfileRequest carrying only the changed fields, while
 * a picked image goes straight to uploadAvatar. The saving flag, toggled through setSaving, blocks
 * a second save and disables the update button and avatar views while either request runs.
 */
package com.calbetro.zagolive.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.utils.BirthdayPicker;
import com.calbetro.zagolive.utils.ImagePickerHelper;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;

public class Edit_Profile_Activity extends AppCompatActivity {

    /**
     * These package-private views are assigned in onCreate and given click listeners there; none
     * of them hold profile data.
     */
    ImageView openCamera;
    RelativeLayout profilePhoto, birthday;
    RelativeLayout name, height, weight, occupation, nativeLanguage, bio;
    LinearLayout verifyButton;

    private ImageView backButton, profileImg, profileImgEdit;
    private EditText nameInput;
    private TextView nameCounter, dobText;
    private LinearLayout updateButton;
    private TextView updateText;
    private ProgressBar updateProgress;

    private UserRepository userRepository;
    private ImagePickerHelper imagePicker;

    private static final int NAME_MIN = 2;
    private int nameMax = 32; // refined from config
    /**
     * Baseline name from the last loaded profile; it stays empty until loadProfile succeeds, so
     * before that any valid typed name counts as a change.
     */
    private String originalName = "";
    private String originalDob = null; // baseline DOB from the loaded profile
    private String pickedDob = null; // user's chosen DOB
    /**
     * True from the start of a name save or avatar upload until its callback runs; only setSaving
     * writes it.
     */
    private boolean saving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_edit_profile);
        // With edge-to-edge enabled, the root view is padded by the system bar insets so content
        // is not drawn under the status or navigation bar, and the insets are returned so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // ----------------- View Initializations -----------------
        backButton = findViewById(R.id.backButtonId);
        profileImg = findViewById(R.id.userProfileImgId);
        profileImgEdit = findViewById(R.id.userProfileImgEditId);
        nameInput = findViewById(R.id.userProfileNameETId);
        nameCounter = findViewById(R.id.nameCounterTVId);
        updateButton = findViewById(R.id.updateButtonId);
        updateText = findViewById(R.id.updateTextId);
        updateProgress = findViewById(R.id.updateProgressId);

        verifyButton = findViewById(R.id.verifyButtonId);

        // Initialize profile option views
        name = findViewById(R.id.nameId);
        height = findViewById(R.id.heightId);
        weight = findViewById(R.id.weightId);
        occupation = findViewById(R.id.occupationId);
        nativeLanguage = findViewById(R.id.nativeLanguageId);
        bio = findViewById(R.id.bioId);
        openCamera = findViewById(R.id.openCameraId);
        profilePhoto = findViewById(R.id.profilePhotoId);
        birthday = findViewById(R.id.birthdayId);

        // ----------------- Bottom Sheet Click Listeners -----------------

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_change_your_name, null);
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(Edit_Profile_Activity.this);
                bottomSheetDialog.setContentView(bottomSheetView);
                bottomSheetDialog.show();
            }
        });

        height.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_height, null);
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(Edit_Profile_Activity.this);
                bottomSheetDialog.setContentView(bottomSheetView);
                bottomSheetDialog.show();
            }
        });

        weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_weight, null);
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(Edit_Profile_Activity.this);
                bottomSheetDialog.setContentView(bottomSheetView);
                bottomSheetDialog.show();
            }
        });

        occupation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_occupation, null);
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(Edit_Profile_Activity.this);
                bottomSheetDialog.setContentView(bottomSheetView);
                bottomSheetDialog.show();
            }
        });

        nativeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_native_language, null);
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(Edit_Profile_Activity.this);
                bottomSheetDialog.setContentView(bottomSheetView);
                bottomSheetDialog.show();
            }
        });

        openCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_open_camera, null);
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(Edit_Profile_Activity.this);
                bottomSheetDialog.setContentView(bottomSheetView);
                bottomSheetDialog.show();
            }
        });

        profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_profile_photo, null);
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(Edit_Profile_Activity.this);
                bottomSheetDialog.setContentView(bottomSheetView);
                bottomSheetDialog.show();
            }
        });

        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_birthday, null);
                BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(Edit_Profile_Activity.this);
                bottomSheetDialog.setContentView(bottomSheetView);
                bottomSheetDialog.show();
            }
        });

        bio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bio row opens a separate screen instead of a sheet, and no result is read
                // back here.
                Intent intent = new Intent(Edit_Profile_Activity.this, Bio_Activity.class);
                startActivity(intent);
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getLayoutInflater().inflate(R.layout.dialog_verify, null);
                Dialog dialog = new Dialog(Edit_Profile_Activity.this);
                dialog.setContentView(view);
                Window window = dialog.getWindow();
                // A transparent window background leaves only the inflated layout's own drawing
                // visible around the dialog content.
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                }
                dialog.show();
                // After the dialog is shown, its window is widened to the full screen width, with
                // height wrapping the content.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        });

        // ----------------- Edit Profile wiring -----------------
        userRepository = new UserRepository(this);
        // This must run before setupNameInput, because the LengthFilter captures nameMax when it
        // is built; reading the config afterwards would leave the field capped at the default of
        // 32.
        nameMax = AppConfigManager.get(this).nameMaxLength();

        // The picker hands a ready file to uploadAvatar and shows its error text as a toast; it is
        // started from either avatar view.
        imagePicker = new ImagePickerHelper(this, this, new ImagePickerHelper.Callback() {
            @Override
            public void onImageReady(File file) {
                uploadAvatar(file);
            }

            @Override
            public void onError(String message) {
                toast(message);
            }
        });

        setupNameInput();

        backButton.setOnClickListener(v -> finish());
        profileImgEdit.setOnClickListener(v -> imagePicker.pick());
        profileImg.setOnClickListener(v -> imagePicker.pick());
        updateButton.setOnClickListener(v -> saveName());

        dobText = findViewById(R.id.dobTVId);
        // The picker opens at the current pickedDob, or at its own default when that is null. The
        // chosen date is stored in pickedDob and shown in dobText, and saveName later compares it
        // with originalDob.
        findViewById(R.id.dobBoxId).setOnClickListener(
                v -> BirthdayPicker.show(this, pickedDob, date -> {
                    pickedDob = date;
                    dobText.setText(date);
                }));

        // Called last, after dobText and the other views are assigned, because its success
        // callback writes into them.
        loadProfile();
    }

    private void setupNameInput() {
        // The filter stops typed or pasted text beyond nameMax characters, so saveName never sees
        // a longer name; trimming there can only shorten it.
        nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(nameMax) });
        nameInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The counter updates only when the text changes, for example when loadProfile
                // fills in the loaded name.
                nameCounter.setText(getString(R.string.char_counter, s.length(), nameMax));
            }
        });
    }

    private void saveName() {
        // Ignores taps while a request is in flight, on top of setSaving disabling the button.
        if (saving)
            return;
        String name = nameInput.getText().toString().trim();
        // The length is checked after trimming, so " A " becomes "A", length 1, which is below
        // NAME_MIN of 2 and is rejected.
        if (name.length() < NAME_MIN) {
            toast(getString(R.string.name_too_short, NAME_MIN));
            return;
        }
        // pickedDob starts equal to originalDob once the profile loads, so the date counts as
        // changed only after the picker sets a different value. For example, a baseline of "X"
        // picked again as "X" is not a change.
        boolean dobChanged = pickedDob != null && !pickedDob.equals(originalDob);
        // When nothing differs, the screen closes without any network call.
        if (name.equals(originalName) && !dobChanged) {
            finish();
            return; // no change
        }
        setSaving(true);
        com.calbetro.zagolive.network.model.ApiModels.UpdateProfileRequest req = new com.calbetro.zagolive.network.model.ApiModels.UpdateProfileRequest();
        // Unchanged fields are left unset on the request, so only the edited name or date is sent.
        if (!name.equals(originalName))
            req.name = name;
        if (dobChanged)
            req.dateOfBirth = pickedDob;
        userRepository.updateProfile(req, new UserRepository.Result<com.calbetro.zagolive.network.model.ApiModels.MeResponse>() {
            public void onSuccess(com.calbetro.zagolive.network.model.ApiModels.MeResponse d) {
                // When the activity is already closing, the callback leaves the views untouched.
                if (isFinishing())
                    return;
                setSaving(false);
                toast(getString(R.string.profile_updated));
                finish();
            }

            public void onError(String m) {
                if (isFinishing())
                    return;
                setSaving(false);
                toast(m);
            }
        });
    }

    private void uploadAvatar(File file) {
        // The picked file is previewed at once; on failure showCurrentAvatar reloads the cached
        // avatar over it.
        Glide.with(this).load(file).into(profileImg);
        setSaving(true);
        userRepository.uploadAvatar(file, new UserRepository.Result<String>() {
            public void onSuccess(String url) {
                if (isFinishing())
                    return;
                setSaving(false);
                toast(getString(R.string.photo_updated));
                // The local file is deleted only after a successful upload; on error it is left in
                // place.
                file.delete();
            }

            public void onError(String m) {
                if (isFinishing())
                    return;
                setSaving(false);
                toast(m);
                showCurrentAvatar();
            }
        });
    }

    private void showCurrentAvatar() {
        // The static cached() profile is used here, with no new request. If it or its profile is
        // null, the current image stays as it is.
        com.calbetro.zagolive.network.model.ApiModels.MeResponse me = UserRepository.cached();
        if (me != null && me.profile != null) {
            Glide.with(this).load(me.profile.avatarUrl)
                    .placeholder(R.drawable.sample_profile_img).error(R.drawable.sample_profile_img)
                    .into(profileImg);
        }
    }

    private void loadProfile() {
        userRepository.loadMyProfile(true, new UserRepository.Result<com.calbetro.zagolive.network.model.ApiModels.MeResponse>() {
            public void onSuccess(com.calbetro.zagolive.network.model.ApiModels.MeResponse d) {
                // A response without a profile skips the form fields and also the avatar refresh.
                if (isFinishing() || d.profile == null)
                    return;
                // don't clobber text the user is currently typing
                if (nameInput.getText().length() == 0) {
                    originalName = d.profile.name != null ? d.profile.name : "";
                    String dob = d.profile.dateOfBirth;
                    // Only the first 10 characters are kept, so a 24-character value is cut to 10,
                    // and a value shorter than 10 becomes null, as though no DOB were set.
                    originalDob = (dob != null && dob.length() >= 10) ? dob.substring(0, 10) : null;
                    // A date the user picked before the load finished is kept instead of the
                    // loaded one.
                    if (pickedDob == null)
                        pickedDob = originalDob;
                    if (dobText != null && pickedDob != null)
                        dobText.setText(pickedDob);
                    nameInput.setText(originalName);
                    // Setting the text fires the TextWatcher, which refreshes the counter. The
                    // cursor is then moved to the end of the name.
                    nameInput.setSelection(nameInput.getText().length());
                }
                showCurrentAvatar();
            }

            public void onError(String m) {
                if (isFinishing())
                    return;
                toast(m);
            }
        });
    }

    /**
     * While saving is true, saveName returns early, and the update button, the avatar edit icon
     * and the avatar image are disabled.
     */
    private void setSaving(boolean s) {
        // While saving, the button is dimmed to 0.7 alpha and its label is swapped for the
        // progress bar; clearing the flag restores full alpha and the label.
        saving = s;
        updateButton.setEnabled(!s);
        updateButton.setAlpha(s ? 0.7f : 1f);
        updateText.setVisibility(s ? View.GONE : View.VISIBLE);
        updateProgress.setVisibility(s ? View.VISIBLE : View.GONE);
        profileImgEdit.setEnabled(!s);
        profileImg.setEnabled(!s);
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
