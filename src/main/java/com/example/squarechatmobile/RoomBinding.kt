package com.example.squarechatmobile

import com.example.squarechatmobile.data.SessionData

/**
 * One room session. [bindingKey] joins world code, room id and the trimmed username and token with '|'.
 */
data class RoomBinding(
    val world: World,
    val sessionData: SessionData,
    val roomId: String,
    val roomNameNl: String,
    val roomNameEn: String,
) {
    val bindingKey: String = buildString {
        append(world.code)
        append('|')
        append(roomId)
        append('|')
        // A null username or token adds nothing, so null, empty and whitespace-only values all
        // give the same key.
        append(sessionData.username?.trim().orEmpty())
        append('|')
        append(sessionData.token?.trim().orEmpty())
    }
}
