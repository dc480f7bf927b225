/*
 * A double tap on the local video, in portrait with local video ready, turns on manual local
 * fullscreen; nothing here turns it off.
 */
package com.example.squarechatmobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectRoomVideoLocalTap(
    isLandscape: Boolean,
    localReady: Boolean,
    manualLocalFullscreen: MutableState<Boolean>
) {
    detectTapGestures(onDoubleTap = { if (!isLandscape && localReady) manualLocalFullscreen.value = true })
}
