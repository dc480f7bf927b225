// STAND-IN for the WebRTC engine (device media: native libraries, camera, microphone, screen) of
// io.github.webrtc-sdk:android, used under Robolectric on the test classpath ahead of the real
// package. Same signatures as the real class for the members the app calls; no media is sent.
package org.webrtc;

import android.content.Context;
import java.util.Collections;
import java.util.List;

/** Two cameras: "0" at the back, "1" at the front; their capturers deliver no frames. */
public class Camera2Enumerator implements CameraEnumerator {
    public Camera2Enumerator(Context context) {}

    /**
     * Always true, unlike the real, device-dependent check.
     */
    public static boolean isSupported(Context context) {
        return true;
    }

    @Override public String[] getDeviceNames() {
        return new String[] {"0", "1"};
    }

    @Override public boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    @Override public boolean isBackFacing(String deviceName) {
        return "0".equals(deviceName);
    }

    /**
     * Empty here; the real enumerator lists each camera's capture formats.
     */
    @Override public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        return Collections.emptyList();
    }

    @Override public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
            @Override public void startCapture(int width, int height, int framerate) {}
            @Override public void stopCapture() {}
            @Override public void changeCaptureFormat(int width, int height, int framerate) {}
            @Override public void dispose() {}
            @Override public boolean isScreencast() {
                return false;
            }
            @Override public void switchCamera(CameraSwitchHandler handler) {}
            @Override public void switchCamera(CameraSwitchHandler handler, String cameraName) {}
        };
    }
}
