package com.example.squarechatmobile

import com.example.squarechatmobile.data.SessionStore

private suspend fun updateSessionWorldToNl(
    sessionStore: SessionStore
) {

    // The world is stored as its API code, not the World value itself.
    val debugWorldCode = apiWorldCode(World.NL)
    sessionStore.updateWorld(debugWorldCode)

}
