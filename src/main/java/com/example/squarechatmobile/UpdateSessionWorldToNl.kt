/*
 * Stores the room API code for World.NL as the session's world.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.data.SessionStore

internal suspend fun updateSessionWorldToNl(
    sessionStore: SessionStore
) {

    sessionStore.updateWorld(roomApiWorldCode(World.NL))

}
