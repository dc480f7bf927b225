/*
 * JSON body for login; a null world is omitted by Gson.
 */
package com.example.squarechatmobile.network

data class LoginRequest(
    val username: String,
    val password: String,
    val world: String? = null
)
