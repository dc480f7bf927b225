/*
 * Session snapshot whose fields all default to null or false, so a bare SessionData() has
 * isLoggedIn false.
 */
package com.example.squarechatmobile.data

data class SessionData(
    val token: String? = null,
    val username: String? = null,
    val role: String? = null,
    val audience: String? = null,
    val world: String? = null,
    val presenceMode: String? = null,
    val ghost: Boolean = false,
    val isLoggedIn: Boolean = false,
)
