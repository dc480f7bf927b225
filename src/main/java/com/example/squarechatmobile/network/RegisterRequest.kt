/*
 * Registration JSON body; only world is optional, omitted by Gson when null.
 */
package com.example.squarechatmobile.network

data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String,
    val age: Int,
    val gender: String,
    val newsletter: Boolean,
    val code: String,
    val world: String? = null
)
