// STAND-IN for the WebRTC engine (device media: native libraries, camera, microphone, screen) of
// io.github.webrtc-sdk:android, used under Robolectric on the test classpath ahead of the real
// package. Same signatures as the real class for the members the app calls; no media is sent.
package org.webrtc;

public class VideoSource extends MediaSource {
    VideoSource() {}

    /**
     * Discards frames, which WebRTC passes to the source.
     */
    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override public void onCapturerStarted(boolean success) {}
            @Override public void onCapturerStopped() {}
            @Override public void onFrameCaptured(VideoFrame frame) {}
        };
    }
}
