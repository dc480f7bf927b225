/*
 * Wraps an auth call outcome: typed data on success, or a message with optional HTTP status.
 */
package com.example.squarechatmobile.data

sealed class AuthCallResult<out T> {
    data class Success<T>(val data: T) : AuthCallResult<T>()

    data class Error(
        val message: String,
        val statusCode: Int? = null
    ) : AuthCallResult<Nothing>()
}
