// Stand-in for livekit.org.webrtc.audio.JavaAudioDeviceModule (LiveKit's WebRTC build): the
// builder an audio device customizer gets, holding the hardware effect choices and the buffer
// callback of the audio device.
package livekit.org.webrtc.audio;

import java.nio.ByteBuffer;

public class JavaAudioDeviceModule {

    /** Sees each recorded buffer before it is sent; returns its capture time. */
    public interface AudioBufferCallback {
        long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate, int bytesRead,
                      long captureTimeNs);
    }

    public static class Builder {
        public boolean useHardwareAcousticEchoCanceler = true;
        public boolean useHardwareNoiseSuppressor = true;
        public AudioBufferCallback audioBufferCallback;

        public Builder setUseHardwareAcousticEchoCanceler(boolean on) {
            useHardwareAcousticEchoCanceler = on;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean on) {
            useHardwareNoiseSuppressor = on;
            return this;
        }

        public Builder setAudioBufferCallback(AudioBufferCallback callback) {
            audioBufferCallback = callback;
            return this;
        }
    }
}
