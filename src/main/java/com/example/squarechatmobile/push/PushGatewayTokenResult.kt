/*
 * Reports a token fetch as success with the token, an unconfigured provider, or an error message.
 */
package com.example.squarechatmobile.push

sealed class PushGatewayTokenResult {
    data class Success(val token: String) : PushGatewayTokenResult()
    data object NotConfigured : PushGatewayTokenResult()
    data class Error(val message: String) : PushGatewayTokenResult()
}
