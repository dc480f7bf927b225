/*
 * Keeps a WebRTC renderer's z-order overlay flag and binding in place through surface changes. On
 * each creation or change it applies both at once, then again on the view's message queue with a
 * layout and redraw request, and once more after 180 ms through delayedRebind, so bindRenderer
 * runs twice per event. Destruction does nothing here; RoomVideoSurfaceDisposable removes this
 * callback, cancels pending delayedRebind runs and unbinds.
 */
package com.example.squarechatmobile

import android.view.SurfaceHolder
import org.webrtc.SurfaceViewRenderer

class RoomVideoSurfaceHolderCallback(
    private val renderer: SurfaceViewRenderer,
    private val mediaOverlay: Boolean,
    private val bindRenderer: (SurfaceViewRenderer) -> Unit
) : SurfaceHolder.Callback {
    // Kept so RoomVideoSurfaceDisposable can cancel a re-bind still pending at dispose.
    internal val delayedRebind = Runnable {
        renderer.setZOrderMediaOverlay(mediaOverlay)
        bindRenderer(renderer)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        renderer.setZOrderMediaOverlay(mediaOverlay)
        bindRenderer(renderer)
        renderer.post {
            renderer.setZOrderMediaOverlay(mediaOverlay)
            renderer.requestLayout()
            renderer.invalidate()
        }
        // Re-apply z-order and binding once more after the surface has settled
        renderer.postDelayed(delayedRebind, 180)
    }

    /**
     * Repeats the creation sequence on every size or format change.
     */
    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {
        renderer.setZOrderMediaOverlay(mediaOverlay)
        bindRenderer(renderer)
        renderer.post {
            renderer.setZOrderMediaOverlay(mediaOverlay)
            renderer.requestLayout()
            renderer.invalidate()
        }
        renderer.postDelayed(delayedRebind, 180)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }
}
