// STAND-IN for the WebRTC engine (device media: native libraries, camera, microphone, screen) of
// io.github.webrtc-sdk:android, used under Robolectric on the test classpath ahead of the real
// package. Same signatures as the real class for the members the app calls; no media is sent.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}

    @Override public VideoEncoder createEncoder(VideoCodecInfo info) {
        return null;
    }

    /**
     * Empty here; the real lists codecs.
     */
    @Override public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
