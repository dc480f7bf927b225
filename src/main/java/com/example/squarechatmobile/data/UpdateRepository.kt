/*
 * Fetches a JSON update manifest over HTTP and downloads the APK it names, both on the IO
 * dispatcher, turning every caught failure into an Error result with a Dutch user message instead
 * of letting it escape. fetchLatestManifest hands the response body to parseManifest, which checks
 * the required fields and builds an UpdateInfo. downloadApk takes that UpdateInfo, streams the APK
 * into a cache subfolder while hashing it, and checks the manifest checksum when one is given.
 * isWifiConnected lets a caller check the active network before starting a download, and no state
 * is kept between calls.
 */
package com.example.squarechatmobile.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateRepository {

    /**
     * A malformed URL or a failing openConnection gives the invalid-address error before any
     * request is sent, and any status outside 200..299 gives an error that carries the code, so a
     * 404 reports HTTP 404.
     */
    suspend fun fetchLatestManifest(url: String): UpdateFetchResult = withContext(Dispatchers.IO) {
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12000
                readTimeout = 12000
                setRequestProperty("Accept", "application/json")
            }
        } catch (_: Exception) {
            return@withContext UpdateFetchResult.Error("Ongeldig update-adres.")
        }

        try {
            // Reading responseCode is what sends the request, so a failure to connect, or no
            // answer within the 12-second timeouts, throws here and falls into the generic
            // connection error below.
            val code = connection.responseCode
            if (code !in 200..299) {
                return@withContext UpdateFetchResult.Error("Update-informatie ophalen mislukt (HTTP $code).")
            }
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // parseManifest returns its own Error values instead of throwing, so bad JSON gets its
            // specific message rather than the connection message.
            parseManifest(body)
        } catch (_: Exception) {
            UpdateFetchResult.Error("Kan update-informatie niet ophalen. Controleer je internetverbinding.")
        } finally {
            // Runs on every path once the connection exists, including the early return for an
            // HTTP error.
            connection.disconnect()
        }
    }

    /**
     * Gives false when there is no ConnectivityManager or no capabilities for the active network,
     * and only the Wi-Fi transport counts, so cellular or Ethernet also gives false.
     */
    fun isWifiConnected(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    suspend fun downloadApk(context: Context, info: UpdateInfo): ApkDownloadResult = withContext(Dispatchers.IO) {
        // The folder is the "updates" cache-path that xml/file_paths shares with the installer.
        val folder = File(context.cacheDir, "updates")
        // The version code in the name keeps different versions apart, while downloading the same
        // version again truncates and overwrites the earlier file.
        val target = File(folder, "squarechat-${info.versionCode}.apk")
        val connection = try {
            (URL(info.apkUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12000
                readTimeout = 30000
            }
        } catch (_: Exception) {
            return@withContext ApkDownloadResult.Error("Ongeldig downloadadres voor de APK.")
        }

        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                return@withContext ApkDownloadResult.Error("APK downloaden mislukt (HTTP $code).")
            }
            // The folder is created only after a 2xx answer, and if mkdirs fails, opening the
            // output stream throws and lands in the catch below.
            folder.mkdirs()
            // The hash is computed while writing, so the file is read only once.
            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Only the first read bytes of the buffer are hashed and written, so a
                        // short final chunk adds no stale bytes from an earlier read.
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all,
            // and a negative byte such as -1 formats as ff.
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }

            // Without a checksum in the manifest the file is accepted as downloaded.
            val expected = info.sha256?.trim()?.lowercase(Locale.ROOT).orEmpty()
            // Trimming and lowercasing the manifest value lets " ABCD… " match the computed
            // "abcd…".
            if (expected.isNotBlank() && expected != sha256) {
                // The file whose hash does not match is removed before the error is returned.
                target.delete()
                return@withContext ApkDownloadResult.Error("APK-controle mislukt: SHA-256 komt niet overeen.")
            }
            // Success carries the computed hash even when the manifest gave none to compare
            // against.
            ApkDownloadResult.Success(target, sha256)
        } catch (_: Exception) {
            // A half-written file must never be offered for installation.
            target.delete()
            ApkDownloadResult.Error("APK downloaden mislukt. Controleer je internetverbinding.")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A body that is not a JSON object, a top-level array included, fails here. appId, channel,
     * versionName and apkUrl must be non-blank, and versionCode must be at least 0, so a missing
     * or non-numeric versionCode reads as -1 and the manifest counts as incomplete.
     */
    private fun parseManifest(body: String): UpdateFetchResult {
        val json = try {
            JSONObject(body)
        } catch (_: Exception) {
            return UpdateFetchResult.Error("Update-informatie is geen geldige JSON.")
        }

        val appId = json.optStringOrNull("appId")
        val channel = json.optStringOrNull("channel")
        val versionCode = json.optLong("versionCode", -1L)
        val versionName = json.optStringOrNull("versionName")
        val apkUrl = json.optStringOrNull("apkUrl")
        if (appId == null || channel == null || versionCode < 0 || versionName == null || apkUrl == null) {
            return UpdateFetchResult.Error("Update-informatie is onvolledig.")
        }

        val changelogArray = json.optJSONArray("changelog")
        // A missing changelog gives an empty list, and entries are trimmed with blank ones
        // dropped, so ["Fix", " ", " New "] becomes ["Fix", "New"].
        val changelog = (0 until (changelogArray?.length() ?: 0)).mapNotNull { index ->
            changelogArray?.optString(index)?.trim()?.ifBlank { null }
        }

        // minSupportedVersionCode is null when the key is missing or JSON null, and mandatory
        // defaults to false.
        return UpdateFetchResult.Success(
            UpdateInfo(
                appId = appId,
                channel = channel,
                versionCode = versionCode,
                versionName = versionName,
                minSupportedVersionCode = if (json.isNull("minSupportedVersionCode")) null else json.optLong("minSupportedVersionCode"),
                apkUrl = apkUrl,
                publishedAt = json.optStringOrNull("publishedAt"),
                title = json.optStringOrNull("title"),
                message = json.optStringOrNull("message"),
                changelog = changelog,
                mandatory = json.optBoolean("mandatory", false),
                sha256 = json.optStringOrNull("sha256")
            )
        )
    }

    /**
     * Missing keys, JSON null and blank text all read as null; optString alone would give "null".
     */
    private fun JSONObject.optStringOrNull(key: String): String? {
        if (isNull(key)) return null
        // Surrounding spaces are dropped from kept values, so " 1.2 " is returned as "1.2".
        return optString(key).trim().ifBlank { null }
    }
}
