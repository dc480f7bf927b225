// STAND-IN for the WebRTC engine (device media: native libraries, camera, microphone, screen) of
// io.github.webrtc-sdk:android, used under Robolectric on the test classpath ahead of the real
// package. Same signatures as the real class for the members the app calls; no media is sent.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}

    /**
     * Starts no thread, unlike WebRTC, which runs one named threadName.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
