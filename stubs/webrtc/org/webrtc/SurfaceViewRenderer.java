// STAND-IN for the WebRTC engine (device media: native libraries, camera, microphone, screen) of
// io.github.webrtc-sdk:android, used under Robolectric on the test classpath ahead of the real
// package. Same signatures as the real class for the members the app calls; no media is sent.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A plain SurfaceView that draws nothing; init twice without release throws, as the real one does. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) throw new IllegalStateException("SurfaceViewRenderer: Already initialized");
        initialized = true;
    }

    public void release() {
        initialized = false;
    }

    public void setMirror(boolean mirror) {}

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    /**
     * Drops every frame, unlike WebRTC, which draws it.
     */
    @Override public void onFrame(VideoFrame frame) {}
}
