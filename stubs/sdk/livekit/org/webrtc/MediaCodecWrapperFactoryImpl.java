// Stand-in for livekit.org.webrtc.MediaCodecWrapperFactoryImpl (LiveKit's WebRTC build,
// package-private): opens platform codecs by name.
package livekit.org.webrtc;

import android.media.MediaCodec;

import java.io.IOException;

class MediaCodecWrapperFactoryImpl {
    MediaCodec createByCodecName(String name) throws IOException {
        return MediaCodec.createByCodecName(name);
    }
}
