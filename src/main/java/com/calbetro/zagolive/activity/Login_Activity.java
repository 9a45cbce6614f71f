/*
 * Signs a user in with Google or Facebook, then exchanges that sign-in with the app's server
 * through AuthRepository and opens MainActivity. onCreate skips straight to MainActivity when a
 * session already exists; otherwise it binds views, shows a last-used badge, shows or hides
 * provider buttons from remote feature flags and loops a muted background video. Each sign-in path
 * calls setLoading with its provider to lock the buttons and show a spinner, and each failure or
 * cancel resets with setLoading(null). When Facebook reports that its credential needs linking, a
 * confirm dialog leads to a Google sign-in as the given email and then completeLinking with the
 * pending credential.
 */
package com.calbetro.zagolive.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.FullScreenVideoView;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.AppLinkManager;
import com.calbetro.zagolive.network.AuthRepository;
import com.calbetro.zagolive.network.FacebookSignInHelper;
import com.calbetro.zagolive.network.GoogleSignInHelper;
import com.calbetro.zagolive.network.LastLoginStore;
import com.calbetro.zagolive.network.model.ApiModels;
import com.google.firebase.auth.AuthCredential;

public class Login_Activity extends AppCompatActivity {

    private FullScreenVideoView videoView;
    private AuthRepository authRepository;
    private GoogleSignInHelper googleSignInHelper;
    private FacebookSignInHelper facebookSignInHelper;

    // Views
    LinearLayout continueWithGoogle, continueWithFacebook, continueWithTikTok;
    TextView privacyPolicy, termsCondition;
    TextView googleText, facebookText;
    ImageView googleIcon, facebookIcon;
    ProgressBar googleProgress, facebookProgress;

    // Badges
    ImageView googleLastUsed, facebookLastUsed, tiktokLastUsed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Hides the status bar over the background video.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        authRepository = new AuthRepository(this);
        googleSignInHelper = new GoogleSignInHelper(this);
        facebookSignInHelper = new FacebookSignInHelper(this);

        // Returns before any view is bound, so videoView stays null on this path; the null checks
        // in onResume, onPause and onDestroy rely on that.
        if (authRepository.isLoggedIn()) {
            goToMain();
            return;
        }

        videoView = findViewById(R.id.videoView);
        continueWithGoogle = findViewById(R.id.continueWithGoogleId);
        continueWithFacebook = findViewById(R.id.continueWithFacebookId);
        continueWithTikTok = findViewById(R.id.continueWIthTikTokId);
        privacyPolicy = findViewById(R.id.privacyPolicyID);
        termsCondition = findViewById(R.id.termsConditionID);
        googleText = findViewById(R.id.googleTextId);
        googleIcon = findViewById(R.id.googleIconId);
        googleProgress = findViewById(R.id.googleProgressId);
        facebookText = findViewById(R.id.facebookTextId);
        facebookIcon = findViewById(R.id.facebookIconId);
        facebookProgress = findViewById(R.id.facebookProgressId);

        googleLastUsed = findViewById(R.id.googleLastUsedIcon);
        facebookLastUsed = findViewById(R.id.facebookLastUsedIcon);
        tiktokLastUsed = findViewById(R.id.tiktokLastUsedIcon);
        // Badges are set before applyLoginOptions runs, so showLoginOptions can then clear the
        // badge of any provider whose feature is off.
        showLastUsedBadge();
        AppLinkManager.get(this).refresh();

        // Both helpers are prepared before their click listeners exist, so a tap never reaches an
        // unprepared helper.
        googleSignInHelper.prepare();
        facebookSignInHelper.prepare();

        continueWithGoogle.setOnClickListener(v -> startGoogleSignIn());
        // The Facebook and TikTok rows are null-checked everywhere, so a layout without them still
        // works.
        if (continueWithFacebook != null) {
            continueWithFacebook.setOnClickListener(v -> startFacebookSignIn());
        }
        applyLoginOptions();

        privacyPolicy.setOnClickListener(v ->
                WebView_Activity.open(this, "privacy_policy", getString(R.string.privacy_policy)));
        termsCondition.setOnClickListener(v ->
                WebView_Activity.open(this, "terms_condition", getString(R.string.terms_and_condition)));

        // Video background
        Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.va_live);
        videoView.setVideoURI(videoUri);
        // Once prepared, the video loops with both channels at zero volume, and the view is told
        // the real video size before playback starts.
        videoView.setOnPreparedListener(mp -> {
            mp.setLooping(true);
            mp.setVolume(0f, 0f);
            videoView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            videoView.start();
        });
    }

    /**
     * Shows the cached flags at once, then asks for a refresh when they are older than 30_000 ms
     * (30 seconds). The callback ignores its argument and reads the config again, and skips work
     * when the activity is finishing.
     */
    private void applyLoginOptions() {
        AppConfigManager config = AppConfigManager.get(this);
        showLoginOptions(config); // show the last-known values right away
        config.refreshIfStale(30_000L, fresh -> {
            if (isFinishing()) return;
            showLoginOptions(config);
        });
    }

    /**
     * Only Facebook and TikTok are flag-controlled; Google always stays visible and its badge is
     * never cleared here.
     */
    private void showLoginOptions(AppConfigManager config) {
        boolean facebook = config.isFeatureOn("facebookLogin");
        boolean tiktok = config.isFeatureOn("tiktokLogin");

        if (continueWithFacebook != null) continueWithFacebook.setVisibility(facebook ? View.VISIBLE : View.GONE);
        if (continueWithTikTok != null) continueWithTikTok.setVisibility(tiktok ? View.VISIBLE : View.GONE);
        if (!facebook) setBadge(facebookLastUsed, false);
        if (!tiktok) setBadge(tiktokLastUsed, false);
    }

    /**
     * A locally saved provider wins and no network call is made; only when nothing is saved is the
     * server asked.
     */
    private void showLastUsedBadge() {
        String saved = LastLoginStore.get(this);
        if (saved != null) {
            markLastUsed(saved);
            return;
        }
        authRepository.fetchLastProvider(new AuthRepository.Result<String>() {
            @Override public void onSuccess(String provider) {
                if (isFinishing() || provider == null) return;
                // Saving locally lets later launches take the fast path above. showLoginOptions is
                // rerun afterwards because markLastUsed may have just shown a badge for a provider
                // that is switched off.
                LastLoginStore.save(Login_Activity.this, provider);
                markLastUsed(provider);
                showLoginOptions(AppConfigManager.get(Login_Activity.this));
            }
            @Override public void onError(String message) {
                // No badge is shown on error.
            }
        });
    }

    /**
     * Exact, case-sensitive matches: "GOOGLE" shows only the Google badge, and an unknown string
     * such as "APPLE" hides all three.
     */
    private void markLastUsed(String provider) {
        setBadge(googleLastUsed, "GOOGLE".equals(provider));
        setBadge(facebookLastUsed, "FACEBOOK".equals(provider));
        setBadge(tiktokLastUsed, "TIKTOK".equals(provider));
    }

    // INVISIBLE hides the badge without collapsing its space
    private void setBadge(ImageView badge, boolean on) {
        if (badge != null) badge.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    // ------------------------------------------------------------------
    // Google
    // ------------------------------------------------------------------
    private void startGoogleSignIn() {
        // Locks every button and swaps the Google icon and text for its spinner until a callback
        // resets it.
        setLoading("GOOGLE");
        googleSignInHelper.signIn(new GoogleSignInHelper.Callback() {
            @Override public void onSuccess() {
                loginToServer("GOOGLE");
            }

            // Cancel and error both unlock the buttons; only success goes on to the server login,
            // which resets loading itself.
            @Override public void onCancelled() {
                setLoading(null);
                toast(getString(R.string.sign_in_cancelled));
            }

            @Override public void onError(String message) {
                setLoading(null);
                toast(message);
            }
        });
    }

    // ------------------------------------------------------------------
    // Facebook
    // ------------------------------------------------------------------
    private void startFacebookSignIn() {
        setLoading("FACEBOOK");
        facebookSignInHelper.signIn(new FacebookSignInHelper.Callback() {
            @Override public void onSuccess() {
                loginToServer("FACEBOOK");
            }

            @Override public void onCancelled() {
                setLoading(null);
                toast(getString(R.string.sign_in_cancelled));
            }

            @Override public void onError(String message) {
                setLoading(null);
                toast(message);
            }

            // The dialog needs the buttons usable again, so loading is cleared before asking.
            @Override public void onNeedsLinking(AuthCredential pending, String email) {
                setLoading(null);
                askToLink(pending, email);
            }
        });
    }

    /** Asks whether to link the pending credential to the Google account with this email. */
    private void askToLink(AuthCredential pending, String email) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_link_account);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView emailView = dialog.findViewById(R.id.linkEmailId);
        if (emailView != null) {
            emailView.setText(email);
            // A null or empty email hides the line instead of showing a blank row.
            emailView.setVisibility(email == null || email.isEmpty() ? View.GONE : View.VISIBLE);
        }

        View cancel = dialog.findViewById(R.id.btnLinkCancel);
        View confirm = dialog.findViewById(R.id.btnLinkConfirm);
        if (cancel != null) cancel.setOnClickListener(v -> dialog.dismiss());
        // Dismisses first so the dialog is gone while the linking sign-in runs.
        if (confirm != null) confirm.setOnClickListener(v -> {
            dialog.dismiss();
            linkWithGoogle(pending, email);
        });
        dialog.show();
    }

    private void linkWithGoogle(AuthCredential pending, String email) {
        // The spinner stays on the Facebook button because the user started from Facebook, even
        // though a Google sign-in runs next.
        setLoading("FACEBOOK");
        googleSignInHelper.signInAs(email, new GoogleSignInHelper.Callback() {
            @Override public void onSuccess() {
                // The pending Facebook credential is completed only after the Google sign-in as
                // that email succeeds. The server login is then recorded as GOOGLE, so that badge
                // is saved.
                facebookSignInHelper.completeLinking(pending, new FacebookSignInHelper.Callback() {
                    @Override public void onSuccess() {
                        toast(getString(R.string.link_account_done));
                        loginToServer("GOOGLE");
                    }
                    @Override public void onCancelled() { setLoading(null); }
                    @Override public void onError(String message) { setLoading(null); toast(message); }
                    // A second linking request is not followed; it only unlocks the buttons.
                    @Override public void onNeedsLinking(AuthCredential p, String e) { setLoading(null); }
                });
            }

            @Override public void onCancelled() {
                setLoading(null);
                toast(getString(R.string.sign_in_cancelled));
            }

            @Override public void onError(String message) {
                setLoading(null);
                toast(message);
            }
        });
    }

    // ------------------------------------------------------------------
    private void loginToServer(String provider) {
        // The provider is saved to LastLoginStore only after the server accepts the login, so a
        // failed attempt never changes the badge.
        authRepository.loginWithFirebase(new AuthRepository.Result<ApiModels.AuthResponse>() {
            @Override public void onSuccess(ApiModels.AuthResponse data) {
                setLoading(null);
                LastLoginStore.save(Login_Activity.this, provider);
                // Falls back to an empty name when the profile or its name is missing, so the
                // welcome string never gets null.
                String name = (data.profile != null && data.profile.name != null) ? data.profile.name : "";
                toast(data.isNewUser
                        ? getString(R.string.welcome_user, name)
                        : getString(R.string.welcome_back_user, name));
                goToMain();
            }

            @Override public void onError(String message) {
                setLoading(null);
                toast(message);
                // On a server failure the sign-in is undone through logout, passing null as its
                // callback.
                authRepository.logout(null);
            }
        });
    }

    // provider = null -> reset and re-enable all buttons
    private void setLoading(String provider) {
        // Example: setLoading("FACEBOOK") gives busy true, so every button is disabled at 0.7
        // alpha and only the Facebook spinner shows; setLoading(null) re-enables all buttons at
        // full alpha and hides both spinners.
        setBusy(provider != null, provider);
    }

    private void setBusy(boolean busy, String spinnerFor) {

        // GOOGLE
        continueWithGoogle.setEnabled(!busy);
        continueWithGoogle.setAlpha(busy ? 0.7f : 1f);

        // FACEBOOK
        if (continueWithFacebook != null) {
            continueWithFacebook.setEnabled(!busy);
            continueWithFacebook.setAlpha(busy ? 0.7f : 1f);
        }

        // TIKTOK
        if (continueWithTikTok != null) {
            continueWithTikTok.setEnabled(!busy);
            continueWithTikTok.setAlpha(busy ? 0.7f : 1f);
        }

        // TikTok has no spinner views, so it is only dimmed and disabled.
        swapForSpinner(googleIcon, googleText, googleProgress, "GOOGLE".equals(spinnerFor));
        swapForSpinner(facebookIcon, facebookText, facebookProgress, "FACEBOOK".equals(spinnerFor));
    }

    private void swapForSpinner(ImageView icon, TextView text, ProgressBar progress,
                                boolean showSpinner) {
        // Spinner and content are always opposite: the spinner shows exactly when icon and text
        // are gone.
        if (progress != null) progress.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
        if (icon != null) icon.setVisibility(showSpinner ? View.GONE : View.VISIBLE);
        if (text != null) text.setVisibility(showSpinner ? View.GONE : View.VISIBLE);
    }

    private void goToMain() {
        Intent i = new Intent(this, MainActivity.class);
        // Clearing the task means Back from MainActivity does not return to this screen; finish
        // also ends this activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void toast(String m) {
        Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the looping video after a pause; skipped on the logged-in path where no view
        // was bound.
        if (videoView != null) videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the activity is destroyed.
        if (videoView != null) videoView.stopPlayback();
    }
}
