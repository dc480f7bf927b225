/*
 * Double-tap handler for the main video tile: in portrait, and only while that participant has
 * live video, it records their username as the manual fullscreen target.
 */
package com.example.squarechatmobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectRoomVideoFullscreenTap(
    isLandscape: Boolean,
    mainParticipant: VideoParticipantUi,
    manualFullscreenTargetUsername: MutableState<String?>
) {
    detectTapGestures(onDoubleTap = {
        if (!isLandscape && videoParticipantHasLiveVideo(mainParticipant)) manualFullscreenTargetUsername.value = mainParticipant.username
    })
}
