/*
 * A single tap hides the video grid overlay when it is showing; it never shows the overlay.
 */
package com.example.squarechatmobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectRoomVideoGridOverlayTap(
    showGridOverlay: Boolean,
    onShowGridOverlayChange: (Boolean) -> Unit
) {
    detectTapGestures(onTap = { if (showGridOverlay) onShowGridOverlayChange(false) })
}
