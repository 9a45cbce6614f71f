/*
 * Lets the user choose one image with the system photo picker, crops it to a square JPEG with
 * uCrop, and hands the resulting file to the Callback. The constructor registers both result
 * launchers, so it must run while the Activity or Fragment is being created, before it is started.
 * pick() then opens the picker, its result starts the crop, and the crop result ends in
 * onImageReady or onError.
 */
package com.calbetro.zagolive.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.calbetro.zagolive.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class ImagePickerHelper {

    public interface Callback {
        void onImageReady(File croppedFile);
        void onError(String message);
    }

    /**
     * Quality on uCrop's 0 to 100 scale for the JPEG output.
     */
    private static final int JPEG_QUALITY = 85;
    // Longest side of the cropped image, in pixels.
    private static final int MAX_SIDE_PX = 800;

    private final Context context;
    private final Callback callback;
    private final ActivityResultLauncher<PickVisualMediaRequest> galleryLauncher;
    private final ActivityResultLauncher<Intent> cropLauncher;

    /**
     * @param registryCaller an Activity or Fragment; both implement
     *                       {@link ActivityResultCaller} and can register launchers.
     */
    public ImagePickerHelper(
            @NonNull Context context,
            @NonNull ActivityResultCaller registryCaller,
            @NonNull Callback callback) {
        // startCrop reads colours, strings and the cache directory from this application context.
        this.context = context.getApplicationContext();
        this.callback = callback;

        this.galleryLauncher = registryCaller.registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    // A null URI means the picker was dismissed, and no callback is made.
                    if (uri != null) startCrop(uri);
                });

        this.cropLauncher = registryCaller.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Without result data neither the output nor an error can be read, so the
                    // result is dropped silently, as is any result code other than OK or
                    // RESULT_ERROR.
                    if (result.getData() == null) return;

                    if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                        Uri outUri = UCrop.getOutput(result.getData());
                        // A missing output URI or path is reported as a processing failure.
                        if (outUri == null || outUri.getPath() == null) {
                            callback.onError(context.getString(R.string.image_process_failed));
                            return;
                        }
                        callback.onImageReady(new File(outUri.getPath()));
                    } else if (result.getResultCode() == UCrop.RESULT_ERROR) {
                        callback.onError(context.getString(R.string.image_process_failed));
                    }
                });
    }

    /** Opens the system gallery picker. */
    public void pick() {
        galleryLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    private void startCrop(Uri source) {
        // Timestamped name in the app cache, so each crop writes a new file.
        File out = new File(context.getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(JPEG_QUALITY);
        options.setCircleDimmedLayer(true);
        options.setShowCropGrid(false);
        options.setShowCropFrame(false);
        options.setFreeStyleCropEnabled(false);
        options.setHideBottomControls(true);
        int brand = ContextCompat.getColor(context, R.color.colorPrimary);
        options.setToolbarColor(brand);
        options.setStatusBarColor(brand);
        options.setActiveControlsWidgetColor(brand);
        options.setToolbarWidgetColor(0xFFFFFFFF);
        options.setToolbarTitle(context.getString(R.string.crop_photo));
        // Hide the uCrop watermark.
        options.setLogoColor(0x00000000);

        // The ratio is fixed at 1:1 and the result is capped at 800 px per side, so a crop taken
        // from a 3000 px square comes back as 800 by 800.
        Intent cropIntent = UCrop.of(source, Uri.fromFile(out))
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(MAX_SIDE_PX, MAX_SIDE_PX)
                .withOptions(options)
                .getIntent(context);
        // Use the app's edge-to-edge cropper instead of uCrop's bundled UCropActivity.
        cropIntent.setClass(context, UCropEdgeToEdgeActivity.class);
        cropLauncher.launch(cropIntent);
    }

}
