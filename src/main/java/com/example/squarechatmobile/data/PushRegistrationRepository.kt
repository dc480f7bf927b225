/*
 * Registers this install's push token with a backend over HTTP and remembers what was last
 * registered in a private SharedPreferences file. syncLoggedInUser asks the gateway for a token
 * and compares it, with the user, provider and world, against the stored last-registered snapshot.
 * It posts to the register endpoint only when one of these differs. unregisterLoggedInUser posts
 * to the unregister endpoint and clears that snapshot, and cacheIncomingToken stores a new token
 * and drops part of the snapshot so the next sync registers again. Network work runs on
 * Dispatchers.IO, and all methods share the same preferences file.
 */
package com.example.squarechatmobile.data

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.example.squarechatmobile.push.PushGatewayTokenResult
import com.example.squarechatmobile.push.PushGateway
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PushRegistrationRepository(
    private val context: Context,
    private val gateway: PushGateway,
    private val baseUrl: String = DEFAULT_BASE_URL
) {

    /**
     * Single preferences store for every key in the companion object; all state in this class
     * lives here, not in fields.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    suspend fun syncLoggedInUser(
        username: String,
        authToken: String,
        world: String?
    ): PushSyncResult = withContext(Dispatchers.IO) {
        // Credentials are trimmed before use and before comparison, so " alice " and "alice" count
        // as the same user.
        val safeUsername = username.trim()
        val safeToken = authToken.trim()
        // Blank credentials return Skipped before the gateway is asked for a token.
        if (safeUsername.isBlank() || safeToken.isBlank()) {
            return@withContext PushSyncResult.Skipped
        }

        when (val tokenResult = gateway.getPushToken()) {
            is PushGatewayTokenResult.Success -> {
                val provider = gateway.providerId
                val pushToken = tokenResult.token
                // World is normalised so that " EU " becomes "eu" and null or whitespace becomes
                // null; the stored value is normalised the same way, so case or spacing changes
                // alone never trigger a new registration.
                val safeWorld = world?.trim()?.lowercase().orEmpty().ifBlank { null }

                // This snapshot is written only after a successful registration. Putting a null
                // world removes that key, so a later getString returns null and still matches a
                // null safeWorld.
                val lastRegisteredUser = prefs.getString(KEY_LAST_REGISTERED_USERNAME, null)
                val lastRegisteredProvider = prefs.getString(KEY_LAST_REGISTERED_PROVIDER, null)
                val lastRegisteredPushToken = prefs.getString(KEY_LAST_REGISTERED_PUSH_TOKEN, null)
                val lastRegisteredWorld = prefs.getString(KEY_LAST_REGISTERED_WORLD, null)

                // Nothing changed since the last successful registration
                if (lastRegisteredUser == safeUsername &&
                    lastRegisteredProvider == provider &&
                    lastRegisteredPushToken == pushToken &&
                    lastRegisteredWorld == safeWorld
                ) {
                    return@withContext PushSyncResult.AlreadyRegistered
                }

                // Runs the blocking HTTP call on the IO thread of this withContext, and its result
                // is returned as the sync result.
                registerPushDevice(
                    username = safeUsername,
                    authToken = safeToken,
                    providerId = provider,
                    pushToken = pushToken,
                    world = safeWorld
                )
            }

            PushGatewayTokenResult.NotConfigured -> PushSyncResult.NotConfigured
            is PushGatewayTokenResult.Error -> PushSyncResult.Error(tokenResult.message)
        }
    }

    /**
     * Returns true only for an HTTP 2xx response; blank credentials, a connection failure or any
     * exception while sending yields false.
     */
    suspend fun unregisterLoggedInUser(
        username: String,
        authToken: String
    ): Boolean = withContext(Dispatchers.IO) {
        val safeUsername = username.trim()
        val safeToken = authToken.trim()
        if (safeUsername.isBlank() || safeToken.isBlank()) {
            return@withContext false
        }

        val connection = try {
            (URL("${baseUrl.trimEnd('/')}/api/mobile/push/unregister").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
        } catch (_: Exception) {
            return@withContext false
        }

        try {
            val body = JSONObject().apply {
                put("username", safeUsername)
                put("token", safeToken)
                put("provider", gateway.providerId)
                // Sends the last cached token rather than asking the gateway again; if none was
                // ever cached, JSON null is sent.
                put("pushToken", prefs.getString(KEY_CACHED_PUSH_TOKEN, null) ?: JSONObject.NULL)
                // May create and persist the install id if this is the first request from this
                // install.
                put("deviceId", getOrCreateInstallId())
            }

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }

            // Reading the response code sends the request; the response body is never read here.
            val responseCode = connection.responseCode
            val success = responseCode in 200..299
            // Only the last-registered snapshot is cleared, while the cached token and install id
            // remain. The next sync then misses the stored username and registers again.
            if (success) {
                prefs.edit()
                    .remove(KEY_LAST_REGISTERED_USERNAME)
                    .remove(KEY_LAST_REGISTERED_PROVIDER)
                    .remove(KEY_LAST_REGISTERED_PUSH_TOKEN)
                    .remove(KEY_LAST_REGISTERED_WORLD)
                    .apply()
            }
            success
        } catch (_: Exception) {
            false
        } finally {
            // Runs on every path once a connection object exists, including the early result on
            // success.
            connection.disconnect()
        }
    }

    /**
     * Blank provider or token is ignored and leaves stored state untouched.
     */
    fun cacheIncomingToken(providerId: String, token: String) {
        val safeProvider = providerId.trim().lowercase()
        val safeToken = token.trim()
        if (safeProvider.isBlank() || safeToken.isBlank()) return

        // Dropping the last registered provider/token forces a new registration on next sync
        prefs.edit()
            .putString(KEY_CACHED_PROVIDER, safeProvider)
            .putString(KEY_CACHED_PUSH_TOKEN, safeToken)
            .remove(KEY_LAST_REGISTERED_PROVIDER)
            .remove(KEY_LAST_REGISTERED_PUSH_TOKEN)
            .apply()
    }

    /**
     * Defaults to false until markNotificationPermissionPrompted stores true; nothing in this
     * class resets it.
     */
    fun wasNotificationPermissionPrompted(): Boolean {
        return prefs.getBoolean(KEY_NOTIFICATION_PERMISSION_PROMPTED, false)
    }

    fun markNotificationPermissionPrompted() {
        prefs.edit()
            .putBoolean(KEY_NOTIFICATION_PERMISSION_PROMPTED, true)
            .apply()
    }

    /**
     * Performs blocking network I/O, so it is called only from inside the IO context of
     * syncLoggedInUser.
     */
    private fun registerPushDevice(
        username: String,
        authToken: String,
        providerId: String,
        pushToken: String,
        world: String?
    ): PushSyncResult {
        val connection = try {
            (URL("${baseUrl.trimEnd('/')}/api/mobile/push/register").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
        } catch (exception: Exception) {
            // Falls back to a fixed Dutch message when the exception carries none.
            return PushSyncResult.Error(exception.message ?: "Push-apparaat registreren mislukt.")
        }

        return try {
            val body = JSONObject().apply {
                put("username", username)
                put("token", authToken)
                put("provider", providerId)
                put("pushToken", pushToken)
                put("platform", "android")
                put("deviceId", getOrCreateInstallId())
                put("deviceModel", buildDeviceModel())
                put("deviceOs", "android-${Build.VERSION.SDK_INT}")
                put("appVersion", getAppVersionName())
                put("appVersionCode", getAppVersionCode())
                put("world", world ?: JSONObject.NULL)
            }

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }

            val responseCode = connection.responseCode
            // Non-2xx responses are read from errorStream. If that is null, inputStream is tried,
            // which for an error status throws and ends in the catch below as an Error result.
            val stream =
                if (responseCode in 200..299) connection.inputStream else connection.errorStream
                    ?: connection.inputStream
            val responseText = stream.bufferedReader(Charsets.UTF_8).use { reader ->
                reader.readText()
            }

            val json = toJsonObjectOrNull(responseText)
            // A 2xx status alone is not enough: the body must be a JSON object with "success":
            // true. A non-JSON body parses to null and counts as failure.
            val success = json?.optBoolean("success", false) == true

            // Cached token and the full snapshot are written in one edit, so a later sync with
            // identical inputs returns AlreadyRegistered.
            if (success) {
                prefs.edit()
                    .putString(KEY_CACHED_PROVIDER, providerId)
                    .putString(KEY_CACHED_PUSH_TOKEN, pushToken)
                    .putString(KEY_LAST_REGISTERED_USERNAME, username)
                    .putString(KEY_LAST_REGISTERED_PROVIDER, providerId)
                    .putString(KEY_LAST_REGISTERED_PUSH_TOKEN, pushToken)
                    .putString(KEY_LAST_REGISTERED_WORLD, world)
                    .apply()
                PushSyncResult.Registered
            } else {
                // optString returns an empty string for a missing "message", which then falls back
                // to the fixed text.
                PushSyncResult.Error(
                    json?.optString("message")?.trim().orEmpty().ifBlank {
                        "Push-apparaat registreren mislukt."
                    }
                )
            }
        } catch (exception: Exception) {
            PushSyncResult.Error(exception.message ?: "Push-apparaat registreren mislukt.")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Generates a random UUID once and reuses it until the preferences are cleared. apply()
     * updates the in-memory value at once, so a second call in the same request gets the same id.
     */
    private fun getOrCreateInstallId(): String {
        val existing = prefs.getString(KEY_INSTALL_ID, null)?.trim().orEmpty()
        if (existing.isNotBlank()) {
            return existing
        }

        val created = UUID.randomUUID().toString()
        prefs.edit()
            .putString(KEY_INSTALL_ID, created)
            .apply()
        return created
    }

    private fun buildDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        val combined = listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        // For example, "Google" and "Pixel 7" give "Google Pixel 7", one blank part leaves just
        // the other, and both blank give "Android". The result is capped at 120 characters.
        return combined.ifBlank { "Android" }.take(120)
    }

    private fun getAppVersionName(): String {
        return try {
            // A null or blank versionName, or a lookup failure, reports "unknown".
            getPackageInfo().versionName?.trim().orEmpty().ifBlank { "unknown" }
        } catch (_: Exception) {
            "unknown"
        }
    }

    private fun getAppVersionCode(): Long {
        return try {
            val packageInfo = getPackageInfo()
            // From API 28 the long code is used; earlier releases only expose the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (_: Exception) {
            // Zero signals that the version code could not be read.
            0L
        }
    }

    private fun getPackageInfo(): PackageInfo {
        // API 33 introduced the PackageInfoFlags overload; older releases use the int-flags
        // overload.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
    }

    /**
     * Any parse failure, including a body that is not a JSON object, yields null instead of
     * throwing.
     */
    private fun toJsonObjectOrNull(json: String): JSONObject? {
        return try {
            JSONObject(json)
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        /**
         * Used unless a different base URL is passed to the constructor.
         */
        private const val DEFAULT_BASE_URL = "https://pushhost.example"
        private const val PREFS_NAME = "squarechat_push_prefs"
        /**
         * These key strings are persisted on the device, so renaming one orphans the stored value
         * and forces a fresh install id or registration.
         */
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_CACHED_PROVIDER = "cached_provider"
        private const val KEY_CACHED_PUSH_TOKEN = "cached_push_token"
        private const val KEY_LAST_REGISTERED_USERNAME = "last_registered_username"
        private const val KEY_LAST_REGISTERED_PROVIDER = "last_registered_provider"
        private const val KEY_LAST_REGISTERED_PUSH_TOKEN = "last_registered_push_token"
        private const val KEY_LAST_REGISTERED_WORLD = "last_registered_world"
        private const val KEY_NOTIFICATION_PERMISSION_PROMPTED =
            "notification_permission_prompted"
    }
}
