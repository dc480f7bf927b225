/*
 * Reset request body; identifier is sent as given, world omitted when null.
 */
package com.example.squarechatmobile.network

data class RequestPasswordResetRequest(
    val identifier: String,
    val world: String? = null
)
