/*
 * Immutable value for one chat message: sender, text, optional timestamp, and system and private
 * flags.
 */
package com.example.squarechatmobile.data

data class SocketChatMessage(
    val from: String,
    val text: String,
    val ts: Long?,
    val system: Boolean,
    val isPrivate: Boolean,
    val to: String?
)
