/*
 * Reply body of endpoints returning just a success flag and optional message.
 */
package com.example.squarechatmobile.network

data class ApiMessageResponse(
    val success: Boolean,
    val message: String? = null
)
