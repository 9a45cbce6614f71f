/*
 * Lets the user pick an audio or video party over a front-camera preview, then sends "Go Live" to
 * the matching room flow. The two tiles call choose(), which stores the pick in chosen and shows
 * the Go Live button; that button dispatches on chosen to startVoiceRoom or startLiveStreaming,
 * and each first checks a feature flag from the app config. Camera permission is asked for at
 * creation and again before video streaming, and a grant through the shared launcher starts the
 * preview. A successful hand-off finishes the activity; a failed voice-room lookup leaves it open
 * with a toast.
 */
package com.calbetro.zagolive.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.room.RoomRepository;
import com.calbetro.zagolive.utils.SystemUi;
import com.google.common.util.concurrent.ListenableFuture;

/** Two-tile mode tray — audio party and video party.
 *  Shows the front-camera preview behind it; "Go Live" routes the choice. */
public class Go_Live_Activity extends AppCompatActivity {

    private PreviewView cameraPreview;
    private LinearLayout goLive, audioLive, videoLive;
    private TextView goLiveText;
    private ImageView closePage;

    /**
     * NONE means no tile has been picked yet, and the Go Live click handler does nothing in that
     * state.
     */
    private enum Kind { NONE, AUDIO, VIDEO }   // two-tile mode tray
    private Kind chosen = Kind.NONE;

    /** Camera permission request; starts the preview once granted. */
    private final ActivityResultLauncher<String> cameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted -> { if (granted) startPreview(); });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_live);
        SystemUi.fullScreen(this);

        cameraPreview = findViewById(R.id.cameraPreviewId);
        goLive        = findViewById(R.id.GoLiveId);
        goLiveText    = findViewById(R.id.goLiveTextId);
        audioLive     = findViewById(R.id.audioLiveId);
        videoLive     = findViewById(R.id.videoLiveId);
        closePage     = findViewById(R.id.closePageId);
        SystemUi.fitTopMargin(closePage);

        audioLive.setOnClickListener(v -> choose(Kind.AUDIO));
        videoLive.setOnClickListener(v -> choose(Kind.VIDEO));
        // Dispatches on the stored pick rather than on which tile was tapped last, so the user can
        // switch tiles freely before committing.
        goLive.setOnClickListener(v -> {
            if (chosen == Kind.AUDIO) startVoiceRoom();
            else if (chosen == Kind.VIDEO) startLiveStreaming();
        });
        closePage.setOnClickListener(v -> finish());

        // If permission is already held the preview starts at once; otherwise it starts from the
        // launcher callback after a grant, and a denial leaves the preview area without a camera
        // feed.
        askCamera();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full screen is reapplied each time the window regains focus, such as after the
        // permission prompt closes.
        if (hasFocus) SystemUi.fullScreen(this);
    }

    private void askCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startPreview();
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * The camera provider arrives asynchronously, and the listener runs on the main executor so
     * binding to this activity's lifecycle and touching views happen on the UI thread.
     */
    private void startPreview() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(cameraPreview.getSurfaceProvider());
                // Clears use cases bound by an earlier call, so a second start, after the
                // permission requested from startLiveStreaming, still leaves only this new preview
                // bound.
                provider.unbindAll();
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview);
            } catch (Exception e) {
                cameraPreview.setVisibility(View.GONE);   // camera unavailable → hide quietly
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /** Highlight the chosen tile, show "Go Live" and set its label. */
    private void choose(Kind kind) {
        chosen = kind;
        // A resource id of 0 removes the highlight from the tile that was not picked.
        audioLive.setBackgroundResource(kind == Kind.AUDIO ? R.drawable.go_live_selection : 0);
        videoLive.setBackgroundResource(kind == Kind.VIDEO ? R.drawable.go_live_selection : 0);
        // Anything other than AUDIO gets the video label, which is correct because only AUDIO and
        // VIDEO are ever passed in.
        goLiveText.setText(kind == Kind.AUDIO ? R.string.go_audio_party : R.string.go_video_party);
        goLive.setVisibility(View.VISIBLE);
    }

    /** Go Live → the user's voice room. Opens it by public id, enters the
     *  user's own room, or starts room creation if they have none. */
    private void startVoiceRoom() {
        if (featureOff("voiceRoom")) return;
        new RoomRepository(this).myVoiceRoom(new RoomRepository.Result<RoomModels.MyVoiceRoom>() {
            @Override public void onSuccess(RoomModels.MyVoiceRoom room) {
                // Three outcomes: an existing room with a non-empty public id opens by that id, an
                // existing room without one opens through enterMine, and no room leads to
                // creation.
                if (room.exists && room.publicId != null && !room.publicId.isEmpty()) {
                    Voice_room_Activity.open(Go_Live_Activity.this, room.publicId);
                } else if (room.exists) {
                    Voice_room_Activity.enterMine(Go_Live_Activity.this);
                } else {
                    Create_Voice_Room_Activity.start(Go_Live_Activity.this);
                }
                // Runs after whichever of the three branches was taken; onError skips it, so the
                // tray stays open.
                finish();
            }
            @Override public void onError(String message) { toast(message); }
        });
    }

    /** Go Live → a host live room (the user's own room).
     *  Needs the camera permission to stream video; hands off to LiveStreaming. */
    private void startLiveStreaming() {
        if (featureOff("live")) return;
        // Checked again because the user may have denied the request made at creation; after a new
        // grant they must tap Go Live again, since the launcher callback only starts the preview.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            toast(getString(R.string.camera_permission_needed));
            cameraPermission.launch(Manifest.permission.CAMERA);
            return;
        }
        LiveStreaming.host(this, roomName(), 0);
        finish();
    }

    /** @return true (and toasts "coming soon") if the feature is turned off
     *  in the app config. */
    private boolean featureOff(String feature) {
        // When the feature is on, this returns false with no toast, and the caller carries on.
        if (AppConfigManager.get(this).isFeatureOn(feature)) return false;
        toast(getString(R.string.coming_soon));
        return true;
    }

    /**
     * A cached profile name N gives "N's Room"; a missing profile, a null name or an empty name
     * gives "Zago Room".
     */
    private String roomName() {
        ApiModels.MeResponse me = UserRepository.cached();
        return (me != null && me.profile != null && me.profile.name != null && !me.profile.name.isEmpty())
                ? me.profile.name + "'s Room" : "Zago Room";
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
