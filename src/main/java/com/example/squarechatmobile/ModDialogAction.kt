/*
 * Lists the moderation actions a room moderation dialog can carry.
 */
package com.example.squarechatmobile

internal enum class ModDialogAction {
    KICK,
    BAN,
    PURGE_LOCK
}
