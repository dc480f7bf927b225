/*
 * Abstracts a push provider as an identifier plus a suspending token fetch.
 */
package com.example.squarechatmobile.push

interface PushGateway {
    val providerId: String
    suspend fun getPushToken(): PushGatewayTokenResult
}
