/*
 * Forces a logout and shows a caller-supplied message, or a default "session no longer valid" text
 * when the message is blank. Push unregistration runs only with a non-blank username and token,
 * and its errors are swallowed, so clearing the session always follows. There is no outer catch:
 * an exception from clearSession, invalidateCurrentSession or the toast goes to the caller. The
 * finally block still resets logoutInProgress first.
 */
package com.example.squarechatmobile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SessionStore

internal suspend fun logoutWithMessage(
    effectiveSessionData: SessionData,
    pushRegistrationRepository: PushRegistrationRepository,
    sessionStore: SessionStore,
    current: Screen,
    message: String,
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
        val username = effectiveSessionData.username?.trim().orEmpty()
        val token = effectiveSessionData.token?.trim().orEmpty()
        if (username.isNotBlank() && token.isNotBlank()) {
            // A failed push unregistration must not stop the forced logout.
            try {
                pushRegistrationRepository.unregisterLoggedInUser(
                    username = username,
                    authToken = token
                )
            } catch (_: Exception) {
            }
        }
        // Reached whether or not unregistration succeeded.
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
            message.ifBlank {
                roomTr(
                    current.world,
                    "Je sessie is niet meer geldig. Log opnieuw in.",
                    "Your session is no longer valid. Please log in again."
                )
            },
            Toast.LENGTH_LONG
        ).show()
    } finally {
        // Cleared even when an exception propagates to the caller.
        logoutInProgress.value = false
    }
}
