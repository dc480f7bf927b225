/*
 * Logs the user out. Push unregistration is attempted only when both username and token are
 * non-blank after trimming; the session is then cleared, the active room emptied and the route
 * sent to the auth landing screen. The finally block resets the logout flag whether these steps
 * finish or throw.
 */
package com.example.squarechatmobile

import androidx.compose.runtime.MutableState

import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SessionStore

internal suspend fun performLogout(
    effectiveSessionData: SessionData,
    pushRegistrationRepository: PushRegistrationRepository,
    sessionStore: SessionStore,
    current: Screen.Room,
    activeRoomIdState: MutableState<String>,
    activeRoomNameNlState: MutableState<String>,
    activeRoomNameEnState: MutableState<String>,
    screenRouteState: MutableState<String>,
    logoutInProgressState: MutableState<Boolean>
) {
    try {
        // A null username or token becomes empty here, which skips unregistration.
        val username = effectiveSessionData.username?.trim().orEmpty()
        val authToken = effectiveSessionData.token?.trim().orEmpty()
        if (username.isNotBlank() && authToken.isNotBlank()) {
            // Logout continues even if the push unregistration fails
            try {
                pushRegistrationRepository.unregisterLoggedInUser(
                    username = username,
                    authToken = authToken
                )
            } catch (_: Exception) {
            }
        }
        sessionStore.clearSession()
        clearActiveRoom(activeRoomIdState, activeRoomNameNlState, activeRoomNameEnState)
        // The landing screen takes the world of the room screen being left.
        navigate(screenRouteState, Screen.AuthLanding(current.world))
    } finally {
        setLogoutInProgress(logoutInProgressState, false)
    }
}
