/*
 * Robolectric tests of push handling: PushRegistrationRepository syncing a logged-in user against
 * StubServer, and the messaging service turning RemoteMessage data into notifications. Each test
 * starts StubServer and deletes every FirebaseApp before and after it runs, so the first sync sees
 * Firebase unconfigured. The sync test walks one repository through a fixed order of calls, each
 * result depending on the ones before. The service test posts messages and reads the notifications
 * back from the shadow NotificationManager.
 */
package com.example.squarechatmobile

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.Notification
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.squarechatmobile.data.AuthCallResult
import com.example.squarechatmobile.data.AuthRepository
import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.data.PushSyncResult
import com.example.squarechatmobile.push.FcmPushGateway
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun setUp() = StubServer.start()

    // Firebase starts unconfigured for each test, whatever an earlier test in this JVM set up.
    @Before @After fun resetFirebase() = FirebaseApp.getApps(app).forEach { it.delete() }

    /**
     * The results depend on call order: NotConfigured before Firebase exists, then Registered,
     * AlreadyRegistered for identical arguments, and Registered again when the world changes.
     */
    @Test fun syncRegistersOnceFirebaseIsConfiguredAndAgainAfterANewWorldOrToken() = runBlocking {
        // The cast fails the test if StubServer does not accept this account.
        val login = AuthRepository().login("moderator", "Moderator123", "NL") as AuthCallResult.Success
        val token = login.data.token!!
        val repository = PushRegistrationRepository(app, FcmPushGateway(app))
        assertEquals(PushSyncResult.NotConfigured, repository.syncLoggedInUser("moderator", token, "NL"))

        FirebaseApp.initializeApp(app)
        assertEquals(PushSyncResult.Registered, repository.syncLoggedInUser("moderator", token, "NL"))
        assertEquals(PushSyncResult.AlreadyRegistered, repository.syncLoggedInUser("moderator", token, "NL"))
        // A switch of world registers again, so pushes follow the new world.
        assertEquals(PushSyncResult.Registered, repository.syncLoggedInUser("moderator", token, "EN"))

        val service = Robolectric.buildService(SquareChatPushMessagingService::class.java).create().get()
        // After the token refresh, a sync with an invalid session token is an Error, and the next
        // valid sync registers again instead of reporting AlreadyRegistered.
        service.onNewToken("refreshed-token")
        assertTrue(repository.syncLoggedInUser("moderator", "not-a-session", "NL") is PushSyncResult.Error)
        assertEquals(PushSyncResult.Registered, repository.syncLoggedInUser("moderator", token, "NL"))
        assertTrue(repository.unregisterLoggedInUser("moderator", token))
    }

    @Test fun messageServicePostsNotificationWithFallbacksAndExtras() {
        // Granting the permission lets the service actually post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(SquareChatPushMessagingService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // A title and body that are only spaces produce no notification at all.
        service.onMessageReceived(message("title" to " ", "body" to "   "))
        assertEquals(0, notifications.allNotifications.size)

        // With only notification-style keys and no title, the fixed fallback title is used, and
        // the type, route and world data keys reach the content intent as push_type, push_route
        // and push_world.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "Hallo", "type" to "pm", "route" to "room", "world" to "EN"))
        // Notification ids come from the clock, so the second message is posted a moment later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        service.onMessageReceived(message("title" to "Data titel", "body" to "Uit data"))
        // Sorting by when restores the send order, and destructuring into two values throws if
        // fewer than two were posted.
        val (first, second) = notifications.allNotifications.sortedBy { it.`when` }
        assertEquals("SquareChat", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hallo", first.extras.getString(Notification.EXTRA_TEXT))
        val extras = shadowOf(first.contentIntent).savedIntent.extras!!
        assertEquals(listOf("pm", "room", "EN"), listOf("push_type", "push_route", "push_world").map { extras.getString(it) })
        assertEquals("Data titel", second.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Uit data", second.extras.getString(Notification.EXTRA_TEXT))
    }

    /**
     * Every pair becomes a string entry in the Bundle that RemoteMessage wraps.
     */
    private fun message(vararg entries: Pair<String, String>) =
        RemoteMessage(Bundle().apply { entries.forEach { (key, value) -> putString(key, value) } })
}
