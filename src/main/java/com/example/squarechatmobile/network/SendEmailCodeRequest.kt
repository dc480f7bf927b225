/*
 * Holds an email address and an optional world that defaults to null.
 */
package com.example.squarechatmobile.network

data class SendEmailCodeRequest(
    val email: String,
    val world: String? = null
)
