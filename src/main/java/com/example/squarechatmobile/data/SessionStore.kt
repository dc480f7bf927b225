/*
 * Keeps the signed-in user's session in a Preferences DataStore and exposes it as flows.
 * saveLoginSession normalizes a login response and writes every field in one edit. sessionFlow
 * turns each stored snapshot into SessionData, and tokenFlow is derived from it. clearSession
 * removes the stored values but writes isLoggedIn as false.
 */
package com.example.squarechatmobile.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.example.squarechatmobile.network.LoginResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate, so every SessionStore reads and writes the same "session" store.
 */
val android.content.Context.dataStore by preferencesDataStore("session")

class SessionStore(private val context: android.content.Context) {
    private object Keys {
        val token = stringPreferencesKey("token")
        val username = stringPreferencesKey("username")
        val role = stringPreferencesKey("role")
        val audience = stringPreferencesKey("audience")
        val world = stringPreferencesKey("world")
        val presenceMode = stringPreferencesKey("presence_mode")
        val ghost = booleanPreferencesKey("ghost")
        val isLoggedIn = booleanPreferencesKey("is_logged_in")
    }

    // Emits again after each edit. String fields are null only before the first login or after
    // clearSession, because saveLoginSession stores "" for missing values.
    val sessionFlow: Flow<SessionData> = context.dataStore.data.map { prefs ->
        SessionData(
            token = prefs[Keys.token],
            username = prefs[Keys.username],
            role = prefs[Keys.role],
            audience = prefs[Keys.audience],
            world = prefs[Keys.world],
            presenceMode = prefs[Keys.presenceMode],
            ghost = prefs[Keys.ghost] ?: false,
            isLoggedIn = prefs[Keys.isLoggedIn] ?: false
        )
    }

    val tokenFlow: Flow<String?> = sessionFlow.map { it.token }

    suspend fun saveLoginSession(login: LoginResponse, world: String) {
        // An explicit mode beats the ghost flag. " Ghost " gives "ghost". "visible" with ghost
        // true stays "visible". A null mode with ghost true gives "ghost". "away" with ghost false
        // falls through to "visible".
        val normalizedPresenceMode = when {
            login.presenceMode?.trim()?.lowercase() == "ghost" -> "ghost"
            login.presenceMode?.trim()?.lowercase() == "visible" -> "visible"
            login.ghost == true -> "ghost"
            else -> "visible"
        }
        val ghostFlag = normalizedPresenceMode == "ghost"

        Log.d(
            "SQ_GHOST",
            "saveLoginSession username=${login.username ?: ""} role=${login.role ?: ""} " +
                    "loginPresenceMode=${login.presenceMode ?: "null"} loginGhost=${login.ghost ?: false} " +
                    "normalizedPresenceMode=$normalizedPresenceMode ghostFlag=$ghostFlag world=${world.lowercase()}"
        )

        // One edit commits all the keys together, so collectors never see a half-written session.
        context.dataStore.edit { prefs ->
            prefs[Keys.token] = login.token ?: ""
            prefs[Keys.username] = login.username ?: ""
            prefs[Keys.role] = login.role ?: ""
            prefs[Keys.audience] = login.audience ?: ""
            prefs[Keys.world] = world.lowercase()
            prefs[Keys.presenceMode] = normalizedPresenceMode
            prefs[Keys.ghost] = ghostFlag
            // A null token still stores "" above and a blank one is kept, but this flag is false,
            // so check isLoggedIn rather than whether a token key exists.
            prefs[Keys.isLoggedIn] = login.token.isNullOrBlank().not()
        }
    }

    // Changes only the world, lowercased the same way saveLoginSession stores it.
    suspend fun updateWorld(world: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.world] = world.lowercase()
        }
    }

    suspend fun clearSession() {
        context.dataStore.edit { prefs ->
            prefs.remove(Keys.token)
            prefs.remove(Keys.username)
            prefs.remove(Keys.role)
            prefs.remove(Keys.audience)
            prefs.remove(Keys.world)
            prefs.remove(Keys.presenceMode)
            prefs.remove(Keys.ghost)
            // Written as false rather than removed, so the stored flag is still read as false.
            prefs[Keys.isLoggedIn] = false
        }
    }
}
