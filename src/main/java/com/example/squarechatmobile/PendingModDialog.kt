/*
 * Describes a moderation dialog awaiting confirmation; the username and minutes default to null.
 */
package com.example.squarechatmobile

internal data class PendingModDialog(
    val action: ModDialogAction,
    val targetUsername: String? = null,
    val minutes: Int? = null
)
