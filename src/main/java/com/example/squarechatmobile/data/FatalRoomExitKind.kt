/*
 * Enumerates the six kinds a fatal room exit can carry.
 */
package com.example.squarechatmobile.data

enum class FatalRoomExitKind {
    GENERIC,
    KICK,
    BAN,
    DUPLICATE_LOGIN,
    SESSION_REPLACED,
    ROOM_CLOSED,
}
