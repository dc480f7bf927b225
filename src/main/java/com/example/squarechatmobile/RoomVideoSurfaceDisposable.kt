package com.example.squarechatmobile

import androidx.compose.runtime.DisposableEffectResult
import org.webrtc.SurfaceViewRenderer

internal class RoomVideoSurfaceDisposable(
    private val renderer: SurfaceViewRenderer,
    private val holderCallback: RoomVideoSurfaceHolderCallback,
    private val unbindRenderer: (SurfaceViewRenderer) -> Unit
) : DisposableEffectResult {
    /**
     * A failure while removing the callback or its pending re-bind is swallowed so the renderer is
     * still unbound.
     */
    override fun dispose() {
        try {
            renderer.holder.removeCallback(holderCallback)
            renderer.removeCallbacks(holderCallback.delayedRebind)
        } catch (_: Exception) {
        }
        unbindRenderer(renderer)
    }
}
