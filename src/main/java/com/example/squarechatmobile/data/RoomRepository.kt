/*
 * Fetches the room list and joins a room over HTTP, returning RoomFetchResult or JoinRoomResult
 * values instead of throwing. Both public suspend functions switch to Dispatchers.IO and walk a
 * fixed list of candidate URLs in order, calling request for each. The first 2xx response wins, a
 * 401 or 403 ends the walk at once, and any other status or exception is recorded before the next
 * URL is tried. request sends the token under several header names, follows same-origin redirects
 * itself and reduces each response to a code, body text and optional error message. The parsing
 * helpers then read rooms or the join reply leniently, accepting several key names per field and
 * falling back to defaults.
 */
package com.example.squarechatmobile.data

import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * baseUrl is prepended to every candidate path and stripped again in buildTriedMessage, so the
 * final error lists short paths.
 */
class RoomRepository(
    private val baseUrl: String = "https://www.lobbyhub.example"
) {

    suspend fun fetchRooms(token: String, world: String): RoomFetchResult = withContext(Dispatchers.IO) {
        // A blank token fails here without any network call; trimming keeps surrounding whitespace
        // out of the auth headers.
        val cleanToken = token.trim()
        if (cleanToken.isBlank()) {
            return@withContext RoomFetchResult.Error("Geen sessietoken gevonden.")
        }

        // Each path is tried first with the world query and then without it.
        val urls = buildRoomFetchUrls(world)
        val tried = mutableListOf<String>()
        // Overwritten on every failed attempt, so only the last failure's text reaches the final
        // error, next to the list of tried URLs.
        var lastError = "Rooms ophalen mislukt."

        // Try each known endpoint until one answers successfully
        for (url in urls) {
            tried += url
            try {
                val result = request(
                    method = "GET",
                    urlString = url,
                    token = cleanToken,
                    world = world
                )

                // A 2xx reply with a blank, non-JSON or unexpected body still yields Success with
                // an empty list, because parseAnyJson and extractRoomsArray fall back instead of
                // throwing.
                if (result.code in 200..299) {
                    val rooms = parseRooms(result.body)
                    return@withContext RoomFetchResult.Success(rooms)
                }

                // Authentication failures return immediately without trying the remaining URLs.
                if (result.code == 401 || result.code == 403) {
                    return@withContext RoomFetchResult.Error(result.errorMessage ?: "Niet ingelogd.")
                }

                lastError = result.errorMessage ?: "HTTP ${result.code}"
            } catch (error: Exception) {
                // Catches connection failures, timeouts, malformed URLs and failed reads of a 2xx
                // body, which request rethrows.
                lastError = error.message ?: "Onbekende fout bij rooms ophalen."
            }
        }

        // Example: if every URL answers 404, the message reads "HTTP 404 (Geprobeerd:
        // /api/mobile/rooms?world=x, /api/mobile/rooms, ...)".
        RoomFetchResult.Error(
            buildTriedMessage(lastError, tried)
        )
    }

    /**
     * Uses the same loop as fetchRooms, but POSTs one shared JSON payload to each join URL.
     */
    suspend fun joinRoom(token: String, world: String, roomId: String): JoinRoomResult = withContext(Dispatchers.IO) {
        val cleanToken = token.trim()
        val cleanRoomId = roomId.trim()

        if (cleanToken.isBlank()) {
            return@withContext JoinRoomResult.Error("Geen sessietoken gevonden.")
        }
        if (cleanRoomId.isBlank()) {
            return@withContext JoinRoomResult.Error("Geen room geselecteerd.")
        }

        val urls = buildJoinUrls()
        val tried = mutableListOf<String>()

        // The room id is repeated under five keys so that an endpoint reading any one of them
        // finds it; world is sent as given, whereas buildRoomFetchUrls trims and lowercases it.
        val payload = JSONObject().apply {
            put("roomId", cleanRoomId)
            put("room_id", cleanRoomId)
            put("room", cleanRoomId)
            put("roomKey", cleanRoomId)
            put("id", cleanRoomId)
            put("world", world)
        }.toString()

        var lastError = "Join mislukt."

        for (url in urls) {
            tried += url
            try {
                val result = request(
                    method = "POST",
                    urlString = url,
                    token = cleanToken,
                    world = world,
                    jsonBody = payload
                )

                if (result.code in 200..299) {
                    // json is null for a blank or non-JSON body; a null value, a JSONArray or a
                    // scalar value all take the default message and name below.
                    val json = parseAnyJson(result.body)
                    val okMessage = if (json is JSONObject) {
                        json.optString("message").ifBlank { "Join gelukt." }
                    } else {
                        "Join gelukt."
                    }

                    // Example: a reply {"name":" Lobby "} gives "Lobby", and a reply {} falls back
                    // to the trimmed room id.
                    val resolvedRoomName = if (json is JSONObject) {
                        firstNonBlank(
                            json.optString("roomName"),
                            json.optString("name"),
                            json.optString("room")
                        ).ifBlank { cleanRoomId }
                    } else {
                        cleanRoomId
                    }

                    return@withContext JoinRoomResult.Success(
                        okMessage,
                        cleanRoomId,
                        resolvedRoomName
                    )
                }

                if (result.code == 401 || result.code == 403) {
                    return@withContext JoinRoomResult.Error(result.errorMessage ?: "Niet ingelogd.")
                }

                lastError = result.errorMessage ?: "HTTP ${result.code}"
            } catch (error: Exception) {
                lastError = error.message ?: "Onbekende fout bij join."
            }
        }

        JoinRoomResult.Error(buildTriedMessage(lastError, tried))
    }

    private fun buildRoomFetchUrls(world: String): List<String> {
        // Example: " Europe " becomes "europe"; URLEncoder applies form encoding, so a space would
        // become "+".
        val normalizedWorld = world.trim().lowercase(Locale.ROOT)
        val encodedWorld = URLEncoder.encode(normalizedWorld, "UTF-8")
        return listOf(
            "$baseUrl/api/mobile/rooms?world=$encodedWorld",
            "$baseUrl/api/mobile/rooms",
            "$baseUrl/api/rooms?world=$encodedWorld",
            "$baseUrl/api/rooms",
            "$baseUrl/api/rooms/list?world=$encodedWorld",
            "$baseUrl/api/rooms/list",
            "$baseUrl/api/room-list?world=$encodedWorld",
            "$baseUrl/api/room-list"
        ).distinct()
    }

    /**
     * These URLs carry no query; world travels in the headers and the JSON body instead.
     */
    private fun buildJoinUrls(): List<String> {
        return listOf(
            "$baseUrl/api/mobile/rooms/join",
            "$baseUrl/api/mobile/join-room",
            "$baseUrl/api/rooms/join",
            "$baseUrl/api/room/join",
            "$baseUrl/api/join-room"
        ).distinct()
    }

    private fun buildTriedMessage(baseMessage: String, tried: List<String>): String {
        // Example: a tried URL baseUrl + "/api/rooms" is shown as "/api/rooms", and a URL equal to
        // baseUrl is shown as "/".
        val shortTried = tried
            .map { it.removePrefix(baseUrl).ifBlank { "/" } }
            .distinct()
            .joinToString(", ")
        // With no tried URLs, the base message is returned on its own.
        if (shortTried.isBlank()) return baseMessage
        return "$baseMessage (Geprobeerd: $shortTried)"
    }

    /**
     * errorMessage is set for every non-2xx result; for a 2xx result it is set only if the body
     * yields a message.
     */
    private data class HttpResult(
        val code: Int,
        val body: String,
        val errorMessage: String?
    )

    /**
     * Blocking call, so callers run it on Dispatchers.IO; recursion for redirects is bounded by
     * redirectCount.
     */
    private fun request(
        method: String,
        urlString: String,
        token: String,
        world: String,
        jsonBody: String? = null,
        redirectCount: Int = 0
    ): HttpResult {
        val currentUrl = URL(urlString)
        val connection = (currentUrl.openConnection() as HttpURLConnection).apply {
            // Automatic following is turned off, so every redirect passes isSameOriginRedirect
            // before the token headers are sent again.
            instanceFollowRedirects = false
            requestMethod = method
            // Connect and read each time out after 12 seconds; the timeout exception reaches the
            // caller's catch.
            connectTimeout = 12000
            readTimeout = 12000
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The same token goes out under several header names, and world under two header
            // spellings.
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("x-auth-token", token)
            setRequestProperty("X-Auth-Token", token)
            setRequestProperty("x-session-token", token)
            setRequestProperty("token", token)
            setRequestProperty("x-world", world)
            setRequestProperty("X-World", world)
        }

        /**
         * Only a POST with a body opens the output stream; writing it starts the request.
         */
        if (method == "POST" && jsonBody != null) {
            connection.doOutput = true
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(jsonBody)
                writer.flush()
            }
        }

        /**
         * Reading responseCode completes the exchange and may throw an IOException, which
         * propagates to the caller.
         */
        val code = connection.responseCode
        val redirectCodes = setOf(301, 302, 303, 307, 308)
        // Follow redirects manually, at most three levels deep, and only within the same host
        if (code in redirectCodes && redirectCount < 3) {
            // A relative Location such as "/api/rooms" is resolved against currentUrl. An
            // unparsable or missing one leaves target null, so the 3xx response itself is
            // returned.
            val location = connection.getHeaderField("Location")?.trim().orEmpty()
            val target = if (location.isNotBlank()) {
                runCatching { URL(currentUrl, location) }.getOrNull()
            } else {
                null
            }
            if (target != null && isSameOriginRedirect(currentUrl, target)) {
                connection.disconnect()
                // A 303 turns into a GET without a body, while 301, 302, 307 and 308 resend the
                // same method and body. Example: redirects at counts 0, 1 and 2 are followed, and
                // a fourth 3xx is returned as is.
                val nextMethod = if (code == 303) "GET" else method
                val nextBody = if (code == 303) null else jsonBody
                return request(
                    method = nextMethod,
                    urlString = target.toString(),
                    token = token,
                    world = world,
                    jsonBody = nextBody,
                    redirectCount = redirectCount + 1
                )
            }
        }

        val bodyText = try {
            // HttpURLConnection throws when inputStream is read on an error status, so non-2xx
            // bodies come from errorStream. errorStream may be null, which yields "". A failed read
            // of a 2xx body is rethrown, so the caller records it and tries the next endpoint.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        } catch (e: Exception) {
            if (code in 200..299) throw e
            ""
        }

        /**
         * Every non-2xx result carries a message even when the body has none ("HTTP 500"). A 2xx
         * result only gets one from its body: message, error or detail, or plain non-HTML text.
         */
        val extractedError = extractErrorMessage(bodyText) ?: if (code !in 200..299) "HTTP $code" else null
        /**
         * Disconnects only after the body has been fully read.
         */
        connection.disconnect()

        return HttpResult(
            code = code,
            body = bodyText,
            errorMessage = extractedError
        )
    }

    /**
     * Examples: an upgrade from http to https on the same host passes whatever the ports are,
     * https to http fails, and with the same protocol an omitted port (-1) is replaced by the
     * default, so https with no port matches :443.
     */
    private fun isSameOriginRedirect(from: URL, to: URL): Boolean {
        val fromProtocol = from.protocol.lowercase(Locale.ROOT)
        val toProtocol = to.protocol.lowercase(Locale.ROOT)
        val upgrade = fromProtocol == "http" && toProtocol == "https"
        if (fromProtocol != toProtocol && !upgrade) return false
        if (!from.host.equals(to.host, ignoreCase = true)) return false
        if (upgrade) return true
        val fromPort = if (from.port != -1) from.port else from.defaultPort
        val toPort = if (to.port != -1) to.port else to.defaultPort
        return fromPort == toPort
    }

    private fun parseRooms(body: String): List<LiveRoom> {
        val json = parseAnyJson(body)
        val array = extractRoomsArray(json)

        val rooms = mutableListOf<LiveRoom>()
        for (i in 0 until array.length()) {
            // Non-object entries are skipped, but i still advances, so fallback ids and names
            // reflect position. Example: a third entry without an id becomes "room_2" with the
            // name "Room 3".
            val item = array.optJSONObject(i) ?: continue
            val roomId = firstNonBlank(
                item.optString("id"),
                item.optString("_id"),
                item.optString("roomId"),
                item.optString("room_id"),
                item.optString("key")
            ).ifBlank { "room_$i" }

            val baseName = firstNonBlank(
                item.optString("name"),
                item.optString("title"),
                item.optString("roomName")
            ).ifBlank { "Room ${i + 1}" }
            // Each localized name falls back to baseName, so it is never blank.
            val roomNameNl = firstNonBlank(
                item.optString("nameNl"),
                item.optString("name_nl"),
                item.optString("nameNL"),
                baseName
            )
            val roomNameEn = firstNonBlank(
                item.optString("nameEn"),
                item.optString("name_en"),
                item.optString("nameEN"),
                baseName
            )

            // The first key holding a non-negative number wins, so "-1" is skipped and 0 is
            // accepted. users defaults to 0 and maxUsers to 20, and an explicit capacity of 0
            // becomes 1 through coerceAtLeast.
            val users = firstNonNegativeInt(
                item.optIntFlexible("users"),
                item.optIntFlexible("userCount"),
                item.optIntFlexible("count"),
                item.optIntFlexible("members"),
                item.optIntFlexible("online")
            ) ?: 0

            val maxUsers = firstNonNegativeInt(
                item.optIntFlexible("capacity"),
                item.optIntFlexible("maxUsers"),
                item.optIntFlexible("max_users"),
                item.optIntFlexible("limit")
            ) ?: 20

            rooms += LiveRoom(
                roomId,
                roomNameNl,
                roomNameEn,
                users.coerceAtLeast(0),
                maxUsers.coerceAtLeast(1)
            )
        }

        return rooms
    }

    private fun extractRoomsArray(root: Any?): JSONArray {
        return when (root) {
            is JSONArray -> root
            is JSONObject -> {
                // Top-level arrays are checked before nested ones, so a "data" array wins over a
                // "data" object holding "rooms".
                root.optJSONArray("rooms")
                    ?: root.optJSONArray("data")
                    ?: root.optJSONArray("items")
                    ?: root.optJSONArray("list")
                    ?: root.optJSONArray("result")
                    ?: root.optJSONArray("payload")
                    ?: root.optJSONObject("data")?.let { data ->
                        data.optJSONArray("rooms")
                            ?: data.optJSONArray("items")
                            ?: data.optJSONArray("list")
                            ?: data.optJSONArray("result")
                    }
                    ?: root.optJSONObject("payload")?.let { payload ->
                        payload.optJSONArray("rooms")
                            ?: payload.optJSONArray("items")
                            ?: payload.optJSONArray("list")
                    }
                    ?: JSONArray()
            }
            else -> JSONArray()
        }
    }

    private fun parseAnyJson(body: String): Any? {
        if (body.isBlank()) return null
        return try {
            // Anything other than a JSONObject or JSONArray is passed on to callers, which treat
            // it as unrecognised.
            JSONTokener(body).nextValue()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Examples: {"error":"Bad token"} gives "Bad token", an HTML page gives null and plain text is
     * cut to 180 characters.
     */
    private fun extractErrorMessage(body: String): String? {
        if (body.isBlank()) return null
        return try {
            val json = parseAnyJson(body)
            when (json) {
                is JSONObject -> firstNonBlank(
                    json.optString("message"),
                    json.optString("error"),
                    json.optString("detail")
                ).ifBlank { null }
                is JSONArray -> null
                else -> {
                    val trimmed = body.trim()
                    if (trimmed.startsWith("<!DOCTYPE", ignoreCase = true) || trimmed.startsWith("<html", ignoreCase = true)) {
                        null
                    } else {
                        trimmed.take(180).ifBlank { null }
                    }
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun JSONObject.optIntFlexible(key: String): Int? {
        val value = opt(key)
        return when (value) {
            // Example: 3.9 becomes 3 and " 12 " becomes 12, while "12a", booleans and nested
            // values give null.
            null, JSONObject.NULL -> null
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
    }

    /**
     * optString returns "" for missing keys, so absent and whitespace-only values are both
     * skipped; the result is trimmed, or "" if nothing matches.
     */
    private fun firstNonBlank(vararg options: String?): String {
        for (candidate in options) {
            val trimmed = candidate?.trim()
            if (!trimmed.isNullOrEmpty()) return trimmed
        }
        return ""
    }

    /**
     * Returns the first non-null value that is zero or more, or null so callers can apply their
     * own default.
     */
    private fun firstNonNegativeInt(vararg values: Int?): Int? {
        for (value in values) {
            if (value != null && value >= 0) return value
        }
        return null
    }
}
