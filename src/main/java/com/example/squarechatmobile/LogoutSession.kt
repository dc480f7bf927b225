/*
 * Logs the user out on request. It unregisters push for the session's user when both username and
 * token are non-blank, clears the stored session, resets the shared screen and room state through
 * invalidateCurrentSession, and shows a "logged out" toast. Any exception in these steps shows a
 * failure toast instead. The finally block always clears logoutInProgress.
 */
package com.example.squarechatmobile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SessionStore

internal suspend fun logoutSession(
    effectiveSessionData: SessionData,
    pushRegistrationRepository: PushRegistrationRepository,
    sessionStore: SessionStore,
    current: Screen,
    context: Context,
    restoredSessionSnapshot: MutableState<SessionData>,
    restoringSession: MutableState<Boolean>,
    activeRoomId: MutableState<String>,
    activeRoomNameNl: MutableState<String>,
    activeRoomNameEn: MutableState<String>,
    screenRoute: MutableState<String>,
    logoutInProgress: MutableState<Boolean>
) {
    try {
        // Null becomes "" and surrounding spaces are trimmed. A token of "  " ends up blank.
        val username = effectiveSessionData.username?.trim().orEmpty()
        val token = effectiveSessionData.token?.trim().orEmpty()
        // Unregistration is skipped unless both values are present. For example, username "alice"
        // with a null token goes straight to clearing the session.
        if (username.isNotBlank() && token.isNotBlank()) {
            // If this throws, clearSession and the state reset are skipped. The stored session
            // stays and only the failure toast appears.
            pushRegistrationRepository.unregisterLoggedInUser(
                username = username,
                authToken = token
            )
        }
        sessionStore.clearSession()
        invalidateCurrentSession(
            restoredSessionSnapshot = restoredSessionSnapshot,
            restoringSession = restoringSession,
            activeRoomId = activeRoomId,
            activeRoomNameNl = activeRoomNameNl,
            activeRoomNameEn = activeRoomNameEn,
            screenRoute = screenRoute,
            world = (current as Screen.Lobby).world
        )
        Toast.makeText(
            context,
            roomTr(current.world, "Uitgelogd.", "Logged out."),
            Toast.LENGTH_SHORT
        ).show()
    } catch (_: Exception) {
        Toast.makeText(
            context,
            roomTr((current as Screen.Lobby).world, "Uitloggen mislukt.", "Logout failed."),
            Toast.LENGTH_SHORT
        ).show()
    } finally {
        // Runs on success and on failure, so the caller can start another logout.
        logoutInProgress.value = false
    }
}
