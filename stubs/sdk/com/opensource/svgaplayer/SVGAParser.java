/*
 * Stand-in for com.opensource.svgaplayer.SVGAParser (SVGAPlayer): the player is not served (it is
 * a renderer). It reads the whole stream (real files are zip or zlib'd protobuf; their contents
 * are not decoded here) and gives an entity of one second (20 frames at 20 fps), or onError when
 * the stream is empty or can't be read. The answer comes on the main looper.
 */
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

public class SVGAParser {

    private static final int FPS = 20;

    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);
        void onError();
    }

    public SVGAParser(Context context) {
    }

    /** Sound playback is not had here: {@code playCallback} and {@code alias} are not used. */
    public void decodeFromInputStream(InputStream inputStream, String cacheKey, ParseCompletion callback,
                                      boolean closeInputStream, Object playCallback, String alias) {
        int length;
        try {
            length = inputStream.readAllBytes().length;
        } catch (IOException e) {
            length = 0;
        }
        if (closeInputStream) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (length == 0) main.post(callback::onError);
        else main.post(() -> callback.onComplete(new SVGAVideoEntity(0, 0, FPS, FPS)));
    }
}
