/*
 * Sets the session store's world to World.EN through updateWorldTo.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.data.SessionStore

internal suspend fun updateWorldToEnglish(sessionStore: SessionStore) {
    updateWorldTo(sessionStore, World.EN)
}
