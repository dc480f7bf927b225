/*
 * Stores the target world in the session store as the code returned by roomApiWorldCode.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.data.SessionStore

internal suspend fun updateWorldTo(sessionStore: SessionStore, targetWorld: World) {
    sessionStore.updateWorld(
        world = roomApiWorldCode(targetWorld)
    )
}
