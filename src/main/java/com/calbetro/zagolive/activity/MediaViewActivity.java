/*
 * Shows one chat media item full screen from the URL and video flag that open() puts on the
 * intent. onCreate reads both extras and closes at once if the URL is missing. It then shows
 * either a VideoView with system playback controls, which starts once prepared, or a zoomable
 * image loaded by Glide. The save button goes through the storage prompt only when
 * MediaSaver.needsPermission() says so and access is not yet granted. After that, save() hands the
 * URL to MediaSaver while a flag and the disabled button hold off a second save. onPause pauses
 * any playing video.
 */
package com.calbetro.zagolive.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.utils.MediaSaver;
import com.calbetro.zagolive.view.ZoomImageView;
import com.bumptech.glide.Glide;

/** Full-screen chat media: a zoomable image or a playing video, with a save button. */
public class MediaViewActivity extends AppCompatActivity {

    /**
     * open() and onCreate share these keys, so starting this screen through open() keeps them in
     * step.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_VIDEO = "video";

    private String url;
    private boolean video;
    private View save;
    /**
     * Set by save() and cleared only in MediaSaver's callback; it pairs with the disabled save
     * button.
     */
    private boolean saving;

    /** Android 9 and below ask for storage access first; a grant goes straight on to the save. */
    private final ActivityResultLauncher<String> storage = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // The prompt can only come from the save button, which is wired after the URL
                // check, so url is set by the time save() runs here.
                if (granted) save();
                else toast(getString(R.string.media_save_permission));
            });

    /**
     * Returns the intent without starting it; isVideo picks the VideoView path over the image
     * path.
     */
    public static Intent open(Context context, String url, boolean isVideo) {
        return new Intent(context, MediaViewActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_VIDEO, isVideo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_media_view);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        url = getIntent().getStringExtra(EXTRA_URL);
        video = getIntent().getBooleanExtra(EXTRA_VIDEO, false);
        // Nothing to show without a URL.
        if (url == null || url.isEmpty()) {
            // Returning before any views are found means the close and save buttons never get
            // listeners for an empty URL.
            finish();
            return;
        }

        ZoomImageView image = findViewById(R.id.mediaImageId);
        VideoView player = findViewById(R.id.mediaVideoId);
        save = findViewById(R.id.mediaSaveId);
        findViewById(R.id.mediaCloseId).setOnClickListener(v -> finish());
        save.setOnClickListener(v -> {
            // Permission is checked on each tap, so access granted later in system settings skips
            // the prompt.
            if (MediaSaver.needsPermission() && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                storage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                save();
            }
        });

        // Exactly one of the two views is visible, chosen by the same flag that decides how the
        // URL is loaded.
        image.setVisibility(video ? View.GONE : View.VISIBLE);
        player.setVisibility(video ? View.VISIBLE : View.GONE);
        if (video) {
            MediaController controls = new MediaController(this);
            controls.setAnchorView(player);
            player.setMediaController(controls);
            player.setVideoURI(Uri.parse(url));
            // Playback begins once the player reports it is prepared, so the video starts with no
            // tap.
            player.setOnPreparedListener(mp -> player.start());
        } else {
            Glide.with(this).load(url).placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder).into(image);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is not kept in a field, so it is looked up again here.
        VideoView player = findViewById(R.id.mediaVideoId);
        if (player != null && player.isPlaying()) player.pause();
    }

    private void save() {
        // One download at a time.
        if (saving) return;
        saving = true;
        save.setEnabled(false);
        // The callback clears the flag even when the screen is closing, but it touches the button
        // and toast only while the screen is still open.
        MediaSaver.save(this, url, video, saved -> {
            saving = false;
            if (isFinishing()) return;
            save.setEnabled(true);
            toast(getString(saved ? R.string.media_saved : R.string.media_save_failed));
        });
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
