/*
 * Body completing a password reset with the user's token and new password.
 */
package com.example.squarechatmobile.network

data class ResetPasswordRequest(
    val username: String,
    val token: String,
    val newPassword: String,
    val world: String? = null
)
