/*
 * Fetches a Firebase Cloud Messaging token behind the PushGateway interface and turns every
 * outcome into a PushGatewayTokenResult instead of throwing. It first checks that a Firebase app
 * exists for the context, then suspends on the messaging token task and trims the result.
 */
package com.example.squarechatmobile.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

class FcmPushGateway(
    private val context: Context
) : PushGateway {
    override val providerId: String = PROVIDER_ID

    companion object {
        const val PROVIDER_ID = "fcm"
    }

    override suspend fun getPushToken(): PushGatewayTokenResult {
        // FirebaseMessaging.getInstance throws when no Firebase app is initialised, so this case
        // returns NotConfigured before that call.
        if (FirebaseApp.getApps(context).isEmpty()) {
            return PushGatewayTokenResult.NotConfigured
        }

        return try {
            val token = FirebaseMessaging.getInstance().token.await().trim()
            if (token.isBlank()) {
                PushGatewayTokenResult.Error("Geen push-token ontvangen.")
            } else {
                PushGatewayTokenResult.Success(token)
            }
        } catch (err: Exception) {
            PushGatewayTokenResult.Error(err.message ?: "Push-token ophalen mislukt.")
        }
    }
}
