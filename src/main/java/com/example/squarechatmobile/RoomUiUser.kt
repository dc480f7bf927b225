/*
 * Immutable room member for display: name, role, ghost flag, gender.
 */
package com.example.squarechatmobile

data class RoomUiUser(
    val username: String,
    val role: String,
    val ghost: Boolean,
    val gender: String
)
