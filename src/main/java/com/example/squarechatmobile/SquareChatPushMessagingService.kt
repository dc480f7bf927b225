/*
 * Receives Firebase Cloud Messaging events: new tokens are cached through the registration
 * repository, and incoming messages become local notifications. The gateway, repository and helper
 * are built lazily on first use, once applicationContext is available.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.push.FcmPushGateway
import com.example.squarechatmobile.push.PushNotificationHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SquareChatPushMessagingService : FirebaseMessagingService() {
  private val gateway: FcmPushGateway by lazy { FcmPushGateway(applicationContext) }
  /**
   * The repository gets the same gateway instance used for the provider id below.
   */
  private val registrationRepository: PushRegistrationRepository by lazy { PushRegistrationRepository(applicationContext, gateway) }
  private val notificationHelper: PushNotificationHelper by lazy { PushNotificationHelper(applicationContext) }

  override fun onNewToken(token: String) {
    // The token is stored under the gateway's provider id.
    registrationRepository.cacheIncomingToken(gateway.providerId, token)
  }

  override fun onMessageReceived(message: RemoteMessage) {
    // Prefer the notification payload, fall back to the data payload.
    val title = message.notification?.title?.trim().orEmpty().ifBlank {
      message.data["title"]?.trim().orEmpty()
    }.ifBlank { "SquareChat" }
    val body = message.notification?.body?.trim().orEmpty().ifBlank {
      message.data["body"]?.trim().orEmpty()
    }
    // A message with no body in either payload shows nothing; a title alone never produces a
    // notification.
    if (body.isBlank()) return
    // type, route and world come only from the data payload and are null when the key is absent.
    notificationHelper.show(
      title = title,
      body = body,
      type = message.data["type"]?.trim(),
      route = message.data["route"]?.trim(),
      world = message.data["world"]?.trim(),
    )
  }
}
