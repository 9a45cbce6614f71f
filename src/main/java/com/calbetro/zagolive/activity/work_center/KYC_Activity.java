/*
 * Lets a seller see the status of their identity check and, when nothing is pending or approved,
 * fill in and send the check. onCreate fetches the current record, and bind() sets the status text
 * and shows or hides the form. Tapping either ID image opens the photo picker. The picked image is
 * copied to a cache file and uploaded at once, and the returned URL is kept as frontUrl or
 * backUrl. submit() sends the name, the ID number and both URLs, then binds the status that comes
 * back, while the busy flag blocks new picks and submissions during an upload or submission.
 */
package com.calbetro.zagolive.activity.work_center;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.ApiService;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.KycResponse;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Seller KYC: the review status, and while there is none (or it was rejected) the form: name, ID
 * number and both sides of the ID, each uploaded as soon as it is picked.
 */
public class KYC_Activity extends AppCompatActivity {

    private ApiService api;
    private UserRepository users;
    private TextView status, submitText;
    private View form, submit;
    private EditText name, idNumber;
    private ImageView front, back;
    /** Uploaded URLs of the two sides; null until uploaded. */
    private String frontUrl, backUrl;
    /** Which side the open picker is for. */
    private boolean pickingFront;
    /**
     * True while an image upload or the submission is running. pick() and submit() return early
     * while it is set, and setBusy() keeps the submit button and its label in step with it.
     */
    private boolean busy;

    /**
     * Registered as a field initialiser because result launchers must be registered before the
     * activity starts. A cancelled pick gives a null uri and changes nothing.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> picker = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) upload(uri, pickingFront);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_kyc);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        // This one API service handles the status fetch and the submission, while image uploads go
        // through UserRepository.
        api = ApiClient.get(this).getApiService();
        users = new UserRepository(this);
        status = findViewById(R.id.kycStatusId);
        form = findViewById(R.id.kycFormId);
        name = findViewById(R.id.kycNameId);
        idNumber = findViewById(R.id.kycIdNumberId);
        front = findViewById(R.id.kycFrontId);
        back = findViewById(R.id.kycBackId);
        submit = findViewById(R.id.kycSubmitId);
        submitText = findViewById(R.id.kycSubmitTextId);

        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());
        front.setOnClickListener(v -> pick(true));
        back.setOnClickListener(v -> pick(false));
        submit.setOnClickListener(v -> submit());

        api.getSellerKyc().enqueue(new Callback<KycResponse>() {
            @Override public void onResponse(Call<KycResponse> c, Response<KycResponse> r) {
                // The response can arrive after the screen has closed, and the views are left
                // alone then.
                if (isFinishing()) return;
                if (r.isSuccessful() && r.body() != null) bind(r.body());
                else toast(getString(R.string.something_went_wrong));
            }
            @Override public void onFailure(Call<KycResponse> c, Throwable t) {
                if (!isFinishing()) toast(getString(R.string.no_internet));
            }
        });
    }

    /** The form shows only when there is nothing under review or approved. */
    private void bind(KycResponse kyc) {
        // A missing status counts as NONE, which falls to the default branch: the prompt text and
        // a visible form.
        String s = kyc.getStatus() != null ? kyc.getStatus() : "NONE";
        switch (s) {
            case "APPROVED":
                status.setText(R.string.verified_seller);
                break;
            case "PENDING":
                status.setText(R.string.kyc_pending);
                break;
            case "REJECTED":
                // A rejection puts the reviewer's note into the message, or an empty string when
                // there is none, and keeps the form open for another try.
                status.setText(getString(R.string.kyc_rejected, kyc.getNote() != null ? kyc.getNote() : ""));
                break;
            default:
                status.setText(R.string.verify_your_account);
        }
        // The form is hidden for APPROVED and PENDING and shown for REJECTED, NONE and any other
        // value.
        form.setVisibility("APPROVED".equals(s) || "PENDING".equals(s) ? View.GONE : View.VISIBLE);
    }

    private void pick(boolean isFront) {
        if (busy) return;
        // Kept in a field because the picker callback receives only the uri, not which side was
        // tapped.
        pickingFront = isFront;
        picker.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /** Copies the picked image to the cache, then uploads it as that side of the ID. */
    private void upload(Uri uri, boolean isFront) {
        // The millisecond timestamp names the copy, so picks made at different times get separate
        // files.
        File file = new File(getCacheDir(), "kyc_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KB chunks until read returns no more bytes. Any failure while opening or
            // copying deletes the partial file and returns before anything is previewed or
            // uploaded.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Exception e) {
            file.delete();
            toast(getString(R.string.image_process_failed));
            return;
        }
        // The preview appears before the upload finishes, and an upload error puts the placeholder
        // back.
        Glide.with(this).load(uri).into(isFront ? front : back);
        setBusy(true);
        users.uploadImage(file, new UserRepository.Result<String>() {
            @Override public void onSuccess(String url) {
                // The cache copy is deleted on both outcomes, even after the screen has closed,
                // because it is only needed for the upload.
                file.delete();
                if (isFinishing()) return;
                setBusy(false);
                // A new pick for the same side replaces that side's earlier URL.
                if (isFront) frontUrl = url;
                else backUrl = url;
            }
            @Override public void onError(String message) {
                file.delete();
                if (isFinishing()) return;
                setBusy(false);
                (isFront ? front : back).setImageResource(R.drawable.img_placeholder);
                toast(message);
            }
        });
    }

    private void submit() {
        if (busy) return;
        String n = name.getText().toString().trim();
        String id = idNumber.getText().toString().trim();
        // Both sides must have finished uploading, not just been picked, because the URLs stay
        // null until the upload callback sets them.
        if (n.isEmpty() || id.isEmpty() || frontUrl == null || backUrl == null) {
            toast(getString(R.string.kyc_fill_all));
            return;
        }
        // Set before the call is enqueued, so a second tap cannot send the form twice.
        setBusy(true);
        api.submitSellerKyc(n, id, frontUrl, backUrl).enqueue(new Callback<KycResponse>() {
            @Override public void onResponse(Call<KycResponse> c, Response<KycResponse> r) {
                if (isFinishing()) return;
                setBusy(false);
                if (r.isSuccessful() && r.body() != null) {
                    toast(getString(R.string.kyc_submitted));
                    // If the returned status is PENDING or APPROVED, bind() hides the form.
                    bind(r.body());
                } else {
                    toast(getString(R.string.something_went_wrong));
                }
            }
            @Override public void onFailure(Call<KycResponse> c, Throwable t) {
                if (isFinishing()) return;
                setBusy(false);
                toast(getString(R.string.no_internet));
            }
        });
    }

    /**
     * busy is assigned only here, so the button state and its label cannot drift from the flag.
     */
    private void setBusy(boolean b) {
        busy = b;
        submit.setEnabled(!b);
        submitText.setText(b ? R.string.submitting : R.string.submit_kyc);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
