/*
 * Posts a local notification whose tap reopens MainActivity with optional push extras. Each call
 * to show first registers the notification channel. It returns silently when notification
 * permission is missing on Android 13 and later. It then builds the tap intent, wraps it in a
 * PendingIntent and posts the notification under a time-based id.
 */
package com.example.squarechatmobile.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.squarechatmobile.MainActivity
import com.example.squarechatmobile.R

class PushNotificationHelper(
    private val context: Context
) {
    companion object {
        private const val CHANNEL_ID = "squarechat_general"
        private const val CHANNEL_NAME = "SquareChat"
    }

    fun show(
        title: String,
        body: String,
        type: String?,
        route: String?,
        world: String?
    ) {
        // Runs on every call and before the permission check; creating a channel that already
        // exists with the same id does not add a second one.
        createNotificationChannel()

        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val mainIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Null or blank values are left out, so the activity sees a missing extra rather than
            // an empty string.
            if (!type.isNullOrBlank()) {
                putExtra("push_type", type)
            }
            if (!route.isNullOrBlank()) {
                putExtra("push_route", route)
            }
            if (!world.isNullOrBlank()) {
                putExtra("push_world", world)
            }
        }

        // Every intent here is equal apart from its extras and uses request code 1001, so all
        // notifications share one PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest extras,
        // so tapping an older notification delivers the latest values.
        val pendingIntentFlags =
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(
            context,
            1001,
            mainIntent,
            pendingIntentFlags
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        NotificationManagerCompat.from(context).notify(buildNotificationId(), notification)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so earlier versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        )
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Example: at 1,700,000,000,000 ms the remainder modulo 2,147,483,647 is 1,340,435,223, which
     * fits an Int. Ids therefore differ per millisecond, so new notifications do not replace
     * earlier ones, but two calls in the same millisecond share an id.
     */
    private fun buildNotificationId(): Int {
        return (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
    }
}
