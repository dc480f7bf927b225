/*
 * Surface listener that rebinds the renderer whenever its surface is created or resized, then
 * schedules a relayout and redraw; destruction does nothing here.
 */
package com.example.squarechatmobile

import android.view.SurfaceHolder

import org.webrtc.SurfaceViewRenderer

internal class VideoRendererHolderCallback(
    private val bindRenderer: (SurfaceViewRenderer) -> Unit,
    private val renderer: SurfaceViewRenderer,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        bindRenderer(renderer)
        // Posting defers the relayout and redraw to the view's message queue, after the bind
        // returns.
        renderer.post {
            renderer.requestLayout()
            renderer.invalidate()
        }
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {
        bindRenderer(renderer)
        renderer.post {
            renderer.requestLayout()
            renderer.invalidate()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
}
