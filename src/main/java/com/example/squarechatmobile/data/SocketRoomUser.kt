/*
 * Immutable value describing one room member by username, role, ghost flag and gender.
 */
package com.example.squarechatmobile.data

data class SocketRoomUser(
    val username: String,
    val role: String,
    val ghost: Boolean,
    val gender: String
)
