/*
 * Immutable chat message for display; recipient and timestamp may be null.
 */
package com.example.squarechatmobile

data class RoomUiMessage(
    val from: String,
    val text: String,
    val system: Boolean,
    val isPrivate: Boolean,
    val to: String?,
    val ts: Long?
)
