/*
 * Edits the user's profile bio, with a length limit taken from the app config and a live character
 * counter. The current bio is loaded on open and put into the field only if nothing has been typed
 * yet. On save, the trimmed text is compared with that loaded value, and only a changed bio goes
 * out as an update request; the screen closes once it succeeds. The `saving` flag and the disabled
 * save button stop a second tap from starting another request while one is in flight.
 */
package com.calbetro.zagolive.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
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
import com.calbetro.zagolive.network.model.ApiModels;

/** Edits the own bio; only the bio is sent, and only when it changed. */
public class Bio_Activity extends AppCompatActivity {

    private UserRepository users;
    private EditText input;
    private TextView counter;
    private View save;
    /** The bio as loaded; null until the profile arrives. */
    private String original;
    private int max;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_bio);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        users = new UserRepository(this);
        input = findViewById(R.id.bioInputId);
        counter = findViewById(R.id.bioCounterId);
        save = findViewById(R.id.bioSaveId);

        // The config's limit when it sends one, else the Limits default.
        ApiModels.AppConfig.Limits limits = AppConfigManager.get(this).current().limits;
        // When the config has no limits, a fresh `Limits` supplies its default. With a limit of
        // 150, for example, `LengthFilter` stops input at 150 characters and the counter is
        // formatted with the current length and 150.
        max = (limits != null ? limits : new ApiModels.AppConfig.Limits()).bioMaxLength;
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Runs after every edit, including the `setText` of the loaded profile, so the counter
            // always follows what is in the field.
            @Override public void afterTextChanged(Editable s) {
                counter.setText(getString(R.string.char_counter, s.length(), max));
            }
        });
        // The watcher fires only on changes, so the empty starting state is drawn here by hand.
        counter.setText(getString(R.string.char_counter, 0, max));

        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());
        save.setOnClickListener(v -> save());

        users.loadMyProfile(true, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse me) {
                // A response without a profile leaves `original` null. A later save then compares
                // the text with null, which never matches, so any text is sent.
                if (isFinishing() || me.profile == null) return;
                original = me.profile.bio != null ? me.profile.bio : "";
                // Text typed before the profile arrived is kept.
                if (input.getText().length() == 0) input.setText(original);
            }
            @Override public void onError(String message) { if (!isFinishing()) toast(message); }
        });
    }

    private void save() {
        // A tap while a request is in flight is ignored.
        if (saving) return;
        // The comparison uses the trimmed text, so spaces typed around an unchanged bio do not
        // count as a change, provided the stored bio has none either.
        String bio = input.getText().toString().trim();
        // Unchanged: nothing to send.
        if (bio.equals(original)) {
            finish();
            return;
        }
        // The flag and the button are both set before the request goes out. The error path resets
        // both so the user can try again.
        saving = true;
        save.setEnabled(false);
        ApiModels.UpdateProfileRequest req = new ApiModels.UpdateProfileRequest();
        // An empty bio is sent as "", which clears it.
        req.bio = bio;
        users.updateProfile(req, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse me) {
                if (isFinishing()) return;
                toast(getString(R.string.profile_updated));
                finish();
            }
            @Override public void onError(String message) {
                // The flag is cleared even while finishing. Only the button and the toast depend
                // on the screen still being alive.
                saving = false;
                if (isFinishing()) return;
                save.setEnabled(true);
                toast(message);
            }
        });
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
