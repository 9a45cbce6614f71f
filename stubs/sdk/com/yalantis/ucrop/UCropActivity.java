/*
 * Stand-in for uCrop's crop screen (see UCrop.java). It shows the picked image under a toolbar with a Crop action;
 * Crop cuts the centre of the image to the requested aspect ratio, scales it within the maximum size and writes it
 * to the output Uri in the requested format, then returns RESULT_OK (or UCrop.RESULT_ERROR). Back cancels.
 */
package com.yalantis.ucrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends AppCompatActivity {

    private Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        try (InputStream stream = getContentResolver().openInputStream(in.getParcelableExtra(UCrop.EXTRA_INPUT_URI))) {
            source = BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            source = null;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setId(R.id.toolbar);
        toolbar.setBackgroundColor(in.getIntExtra(UCrop.Options.TOOLBAR_COLOR, Color.DKGRAY));
        int widget = in.getIntExtra(UCrop.Options.WIDGET_COLOR, Color.WHITE);
        TextView title = new TextView(this);
        title.setText(in.getStringExtra(UCrop.Options.TITLE));
        title.setTextColor(widget);
        toolbar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView crop = new TextView(this);
        crop.setText(android.R.string.ok);
        crop.setTextColor(widget);
        crop.setGravity(Gravity.CENTER);
        crop.setOnClickListener(v -> crop());
        toolbar.addView(crop);
        root.addView(toolbar);
        ImageView preview = new ImageView(this);
        preview.setImageBitmap(source);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    /**
     * The centred area of the requested ratio is always cut, with no panning, zooming or rotating
     * as the library's crop screen allows. For example, a 400x300 image at 1:1 gives 400*1 >
     * 300*1, so w = 300, cut from x = 50, y = 0.
     */
    private void crop() {
        Intent in = getIntent();
        Uri out = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        if (source == null) {
            // Both error results here carry a message String under the error extra, whereas uCrop
            // puts a Throwable there, which UCrop.getError reads back.
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, "The image can't be read"));
            finish();
            return;
        }
        int w = source.getWidth(), h = source.getHeight();
        float ax = in.getFloatExtra(UCrop.EXTRA_ASPECT_X, 0), ay = in.getFloatExtra(UCrop.EXTRA_ASPECT_Y, 0);
        if (ax > 0 && ay > 0) {
            // The largest centred area of that ratio.
            if (w * ay > h * ax) w = Math.round(h * ax / ay); else h = Math.round(w * ay / ax);
        }
        Bitmap cut = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);
        int maxX = in.getIntExtra(UCrop.EXTRA_MAX_X, 0), maxY = in.getIntExtra(UCrop.EXTRA_MAX_Y, 0);
        if (maxX > 0 && maxY > 0 && (w > maxX || h > maxY)) {
            float scale = Math.min((float) maxX / w, (float) maxY / h);
            cut = Bitmap.createScaledBitmap(cut, Math.round(w * scale), Math.round(h * scale), true);
        }
        String format = in.getStringExtra(UCrop.Options.FORMAT);
        try (OutputStream stream = getContentResolver().openOutputStream(out)) {
            cut.compress(format != null ? Bitmap.CompressFormat.valueOf(format) : Bitmap.CompressFormat.JPEG,
                    in.getIntExtra(UCrop.Options.QUALITY, 90), stream);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, String.valueOf(e.getMessage())));
        }
        finish();
    }
}
