/*
 * Passes the given credentials to the push repository's sync, taking the world from the session
 * data instead of a separate argument.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.data.SessionData

internal suspend fun syncPushRegistration(
    pushRegistrationRepository: PushRegistrationRepository,
    username: String,
    authToken: String,
    effectiveSessionData: SessionData
) {

    pushRegistrationRepository.syncLoggedInUser(
        username = username,
        authToken = authToken,
        world = effectiveSessionData.world
    )
}
