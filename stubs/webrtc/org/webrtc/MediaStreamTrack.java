// STAND-IN for the WebRTC engine (device media: native libraries, camera, microphone, screen) of
// io.github.webrtc-sdk:android, used under Robolectric on the test classpath ahead of the real
// package. Same signatures as the real class for the members the app calls; no media is sent.
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private final String kind;
    private boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    /**
     * Ignores the flag; the real track enables or disables media.
     */
    public boolean setEnabled(boolean enabled) {
        checkTrackExists();
        return true;
    }

    public void dispose() {
        disposed = true;
    }

    // Like the real track: use after dispose() throws.
    void checkTrackExists() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
