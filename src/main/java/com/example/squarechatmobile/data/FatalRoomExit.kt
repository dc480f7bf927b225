/*
 * Immutable value pairing a room-exit kind with its text message.
 */
package com.example.squarechatmobile.data

data class FatalRoomExit(
    val kind: FatalRoomExitKind,
    val message: String,
)
