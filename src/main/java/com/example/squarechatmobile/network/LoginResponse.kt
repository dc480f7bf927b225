/*
 * Login reply parsed by Gson; every field but success is nullable since any may be absent.
 */
package com.example.squarechatmobile.network

data class LoginResponse(
    val success: Boolean,
    val message: String? = null,
    val username: String? = null,
    val age: Int? = null,
    val role: String? = null,
    val ghost: Boolean? = null,
    val presenceMode: String? = null,
    val audience: String? = null,
    val token: String? = null
)
