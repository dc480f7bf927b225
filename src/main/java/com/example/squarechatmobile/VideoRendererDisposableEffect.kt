/*
 * Effect cleanup that detaches the surface callback from the renderer, then unbinds it.
 */
package com.example.squarechatmobile

import androidx.compose.runtime.DisposableEffectResult

import org.webrtc.SurfaceViewRenderer

internal class VideoRendererDisposableEffect(
    private val renderer: SurfaceViewRenderer,
    private val holderCallback: VideoRendererHolderCallback,
    private val unbindRenderer: (SurfaceViewRenderer) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            renderer.holder.removeCallback(holderCallback)
        } catch (e: Exception) {
        }
        // Runs even when removing the callback threw, as that exception is swallowed.
        unbindRenderer(renderer)
    }
}
