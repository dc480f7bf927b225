/*
 * Wraps one Socket.IO connection for a chat service: it connects with a world query,
 * authenticates, joins rooms, relays chat, user lists and WebRTC signalling, and sends moderation
 * commands. Incoming events are accepted under several event names and field aliases, parsed into
 * typed objects and posted to registered callbacks on the main thread. Stored credentials and the
 * desired room are shared state: after a reconnect they drive an automatic re-auth and re-join,
 * and fatal events such as ban, kick or session replacement clear them. Call connect first,
 * because it registers every handler and resets state; disconnect drops all callbacks.
 */
package com.example.squarechatmobile.data

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Socket.IO flow:
 * 1) connect(world) -> system + connection callbacks
 * 2) authenticate(username, token) -> ack(ok, role, audience?)
 * 3) requestRoomSizes(rooms, username, token, audience?) -> ack(sizes, maxPerRoom)
 * 4) joinRoom(username, token, room, audience?) -> joined-room / room-full / room-denied / error
 * 5) joinVideoRoom() -> 'join-video-room'
 * 6) listen('users') -> online users callback (optioneel via setRoomCallbacks)
 * 7) listen('system-message') / 'message'/'chat message' -> chat callbacks
 *
 * World param:
 * - world=nl|en in socket query
 */
class SquareChatSocketClient(
    private val baseUrl: String = "https://www.chatroom-host.example"
) {
    private val logTag = "SC_SOCK"
    /**
     * Hex identity hash of this instance, prefixed to every log line so that logs from two client
     * instances can be told apart.
     */
    private val sockId = Integer.toHexString(System.identityHashCode(this))

    private fun sockLog(msg: String) {
        Log.d(logTag, "[sock=$sockId] $msg")
    }

    private fun sockWarn(msg: String) {
        Log.w(logTag, "[sock=$sockId] $msg")
    }

    /**
     * Builds a compact call chain of up to eight frames, caller first, as "Class.method:line"
     * joined by " <- ". drop(1) skips the frame of shortStack itself. It is logged by connect,
     * leaveRoom, disconnect and sendWebRtcPeerLeft to show what triggered them.
     */
    private fun shortStack(): String = Throwable()
        .stackTrace
        .drop(1)
        .take(8)
        .joinToString(" <- ") { frame ->
            "${frame.className.substringAfterLast('.')}.${frame.methodName}:${frame.lineNumber}"
        }

    /**
     * Null before connect and after disconnect; every public sender checks for null and
     * connected() before emitting.
     */
    private var socket: Socket? = null
    /**
     * Every callback is queued through this handler so callers always run on the main thread; it
     * also carries the pending join timeout.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set only by connect. The callbacks below are set by the set*Callback methods, and disconnect
     * clears all of them.
     */
    private var onConnectionState: ((connected: Boolean, message: String?) -> Unit)? = null
    private var onSystemMessage: ((message: String) -> Unit)? = null
    private var onOnlineUsers: ((users: List<SocketRoomUser>) -> Unit)? = null
    private var onChatMessage: ((message: SocketChatMessage) -> Unit)? = null

    /**
     * Filled by setWebRtcCallbacks; each incoming WebRTC event reaches at most one of these.
     */
    private var onWebRtcPeerReady: ((username: String, shouldCreateOffer: Boolean) -> Unit)? = null
    private var onWebRtcOffer: ((payload: WebRtcSessionDescriptionPayload) -> Unit)? = null
    private var onWebRtcAnswer: ((payload: WebRtcSessionDescriptionPayload) -> Unit)? = null
    private var onWebRtcIceCandidate: ((payload: WebRtcIceCandidatePayload) -> Unit)? = null
    private var onWebRtcPeerLeft: ((username: String?) -> Unit)? = null

    private var onDebugEvent: ((String) -> Unit)? = null
    private var onFatalEvent: ((FatalRoomExit) -> Unit)? = null
    private var onRestoreStateChanged: ((Boolean) -> Unit)? = null

    /**
     * Callbacks of the single joinRoom in flight. A new joinRoom drops the previous ones without
     * calling them, and joined-room, a denial or the 10 s timeout consumes them once.
     */
    private var pendingJoinSuccess: ((room: String, audience: String?) -> Unit)? = null
    private var pendingJoinError: ((message: String) -> Unit)? = null
    private var pendingJoinTimeout: Runnable? = null

    /**
     * Becomes true on the first connect event of the current socket, so any later connect counts
     * as a reconnect; it also gates the "connection lost" and "reconnect failed" messages.
     */
    private var everConnected: Boolean = false
    /**
     * True from a drop or reconnect until the restore finishes or fails; a connect event with this
     * set is treated as a reconnect.
     */
    private var reconnecting: Boolean = false

    /**
     * Always "nl" or "en" once normalised; sent in the connect query and in room, video and WebRTC
     * payloads.
     */
    private var currentWorld: String = "nl"

    /**
     * Credentials replayed by tryRestoreAfterReconnect. They are set on a successful authenticate
     * or on joinRoom, and cleared on failed auth or on fatal exits that require fresh auth.
     */
    private var authUsername: String? = null
    private var authToken: String? = null
    private var authAudience: String? = null

    /**
     * The room this client wants to be in. joinRoom sets it and joined-room refines it; a
     * reconnect re-joins it, and the video and WebRTC senders use it as their target room.
     */
    private var desiredRoomName: String? = null
    private var desiredRoomAudience: String? = null
    private var desiredRoomWorld: String? = null

    /**
     * Set just before handleFatalRoomExit disconnects the socket itself, so the resulting
     * disconnect event is swallowed once instead of reporting a second loss and starting a
     * restore.
     */
    private var suppressNextDisconnectSignal: Boolean = false
    /**
     * True only between re-sending a join after reconnect and the server's answer. While set, a
     * denial ends the restore instead of reaching a joinRoom caller, and joined-room posts a
     * "reconnected" message.
     */
    private var autoRestoreInFlight: Boolean = false

    init {
        sockLog("init baseUrl=$baseUrl")
    }

    private fun clearStoredAuth() {
        sockWarn("clearStoredAuth username=${authUsername?.trim().orEmpty()} tokenPresent=${!authToken.isNullOrBlank()} audience=$authAudience")
        authUsername = null
        authToken = null
        authAudience = null
    }

    /**
     * Any value other than "en" after trim and lowercase, null included, becomes "nl"; for example
     * " EN " gives "en" and "de" gives "nl".
     */
    private fun normalizeWorld(value: String?): String {
        return when (value?.trim()?.lowercase()) {
            "en" -> "en"
            else -> "nl"
        }
    }

    private fun clearDesiredRoom() {
        sockLog("clearDesiredRoom room=$desiredRoomName audience=$desiredRoomAudience world=$desiredRoomWorld")
        desiredRoomName = null
        desiredRoomAudience = null
        desiredRoomWorld = null
    }

    /**
     * Always queues, so even when called on the main thread the block runs later and not inline.
     */
    private fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    /**
     * Turns an event argument into trimmed text: null gives "", and a Throwable gives its message
     * or "".
     */
    private fun textOf(value: Any?): String {
        return when (value) {
            null -> ""
            is Throwable -> value.message ?: ""
            is JSONObject -> value.toString()
            is JSONArray -> value.toString()
            else -> value.toString()
        }.trim()
    }

    /**
     * Returns the first value that is non-empty after trimming, or null; for example (null, "  ",
     * " Bob ") gives "Bob". org.json optString returns "" for a missing key, so absent fields fall
     * through, and callers put a literal last so the result is never null.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        values.forEach { raw ->
            val txt = raw?.trim().orEmpty()
            if (txt.isNotEmpty()) return txt
        }
        return null
    }

    /**
     * These three kinds make the stored credentials unusable. handleFatalRoomExit then clears
     * them, and the room-denied and error handlers also disconnect the socket for them; KICK,
     * ROOM_CLOSED and GENERIC keep both.
     */
    private fun requiresFreshAuth(kind: FatalRoomExitKind?): Boolean {
        return kind == FatalRoomExitKind.BAN ||
            kind == FatalRoomExitKind.DUPLICATE_LOGIN ||
            kind == FatalRoomExitKind.SESSION_REPLACED
    }

    /**
     * Classifies free server text by lowercase substring, in English and Dutch. Checks run in the
     * order BAN, DUPLICATE_LOGIN, SESSION_REPLACED, so "banned, already online" gives BAN. Blank
     * or unmatched text gives null, and callers then treat it as an ordinary denial or message.
     */
    private fun serverMessageToFatalKind(message: String?): FatalRoomExitKind? {
        val msg = message?.trim()?.lowercase().orEmpty()
        if (msg.isBlank()) return null

        // A bare "ban" matches only as the whole text, at the start followed by a space, or
        // between spaces, so a word like "banana" does not count while "banned" does through
        // contains.
        if (
            msg.contains("banned") ||
            msg.contains("blocked") ||
            msg.contains("geblokkeerd") ||
            msg.contains("verbannen") ||
            msg.contains("geschorst") ||
            msg.contains("suspended") ||
            msg == "ban" ||
            msg.startsWith("ban ") ||
            msg.contains(" ban ")
        ) {
            return FatalRoomExitKind.BAN
        }

        if (
            msg.contains("duplicate login") ||
            msg.contains("already online") ||
            msg.contains("al online")
        ) {
            return FatalRoomExitKind.DUPLICATE_LOGIN
        }

        if (
            msg.contains("session replaced") ||
            msg.contains("sessie vervangen") ||
            msg.contains("already active") ||
            msg.contains("al actief") ||
            msg.contains("other device") ||
            msg.contains("ander apparaat") ||
            msg.contains("another browser") ||
            msg.contains("andere browser") ||
            msg.contains("invalid token") ||
            msg.contains("ongeldig token") ||
            msg.contains("token ongeldig") ||
            msg.contains("session expired") ||
            msg.contains("sessie verlopen") ||
            msg.contains("not logged in") ||
            msg.contains("niet ingelogd") ||
            msg.contains("unauthorized") ||
            msg.contains("forbidden") ||
            msg.contains("401") ||
            msg.contains("403") ||
            msg.contains("geen sessietoken") ||
            msg.contains("geen session token")
        ) {
            return FatalRoomExitKind.SESSION_REPLACED
        }

        return null
    }

    /**
     * Keeps the server text when it is non-blank, otherwise uses a fixed Dutch text for the kind.
     * The when has no else branch, so a new kind must get a fallback here.
     */
    private fun normalizeFatalMessage(kind: FatalRoomExitKind, message: String?): String {
        val fallback = when (kind) {
            FatalRoomExitKind.BAN -> "Je bent geblokkeerd."
            FatalRoomExitKind.DUPLICATE_LOGIN -> "Deze gebruikersnaam is al online."
            FatalRoomExitKind.SESSION_REPLACED -> "Dit account is al actief op een ander apparaat of in een andere browser."
            FatalRoomExitKind.KICK -> "Je bent uit de room gezet."
            FatalRoomExitKind.ROOM_CLOSED -> "Room is tijdelijk gesloten."
            FatalRoomExitKind.GENERIC -> "Room verlaten."
        }
        return firstNonBlank(message, fallback).orEmpty()
    }

    /**
     * Always logs. The callback is read now and captured in the posted block, so a disconnect that
     * clears the field later does not cancel a call already queued; the other notify and dispatch
     * helpers work the same way.
     */
    private fun notifyConnectionState(connected: Boolean, message: String? = null) {
        sockLog("notifyConnectionState connected=$connected message=$message room=$desiredRoomName reconnecting=$reconnecting autoRestoreInFlight=$autoRestoreInFlight")
        val cb = onConnectionState ?: return
        post { cb(connected, message) }
    }

    /**
     * Null or blank messages are dropped without reaching the callback.
     */
    private fun notifySystemMessage(message: String?) {
        val clean = message?.trim().orEmpty()
        if (clean.isBlank()) return
        val cb = onSystemMessage ?: return
        post { cb(clean) }
    }

    /**
     * Logs even when no debug callback is set; blank text is neither logged nor forwarded.
     */
    private fun notifyDebug(message: String) {
        val clean = message.trim()
        if (clean.isBlank()) return
        sockLog(clean)
        val cb = onDebugEvent ?: return
        post { cb(clean) }
    }

    /**
     * A blank message sends no fatal event; callers pass normalizeFatalMessage output, which is
     * non-blank.
     */
    private fun notifyFatal(kind: FatalRoomExitKind, message: String) {
        val clean = message.trim()
        if (clean.isBlank()) return
        sockWarn("notifyFatal kind=$kind message=$clean")
        val cb = onFatalEvent ?: return
        post { cb(FatalRoomExit(kind = kind, message = clean)) }
    }

    private fun notifyRestoreState(restoring: Boolean) {
        sockLog("notifyRestoreState restoring=$restoring room=$desiredRoomName")
        val cb = onRestoreStateChanged ?: return
        post { cb(restoring) }
    }

    /**
     * Renders an argument for debug output. Text longer than 260 characters is cut to 260 plus an
     * ellipsis, so a 1000-character SDP shows only its start; a Throwable returns its message
     * uncut.
     */
    private fun payloadPreview(arg: Any?): String {
        val raw = when (arg) {
            null -> return "null"
            is JSONObject -> arg.toString()
            is JSONArray -> arg.toString()
            is Throwable -> return arg.message ?: arg.toString()
            else -> arg.toString()
        }
        return if (raw.length > 260) raw.take(260) + "\u2026" else raw
    }

    // Copy of the payload with the token masked, for debug output only.
    private fun redactToken(payload: JSONObject): JSONObject =
        JSONObject(payload.toString()).apply { if (has("token")) put("token", "***") }

    /**
     * Only the first argument of an event is previewed.
     */
    private fun debugIncoming(eventName: String, args: Array<out Any?>) {
        notifyDebug("IN $eventName: ${payloadPreview(args.firstOrNull())}")
    }

    /**
     * Cancels the timeout before dropping the callbacks, so a stale timer cannot later fire "Join
     * timeout." against the callbacks of a newer join.
     */
    private fun clearPendingJoin() {
        pendingJoinTimeout?.let { mainHandler.removeCallbacks(it) }
        pendingJoinTimeout = null
        pendingJoinSuccess = null
        pendingJoinError = null
    }

    /**
     * The callback is taken before clearing because clearPendingJoin nulls it; this also makes a
     * second result for the same join a no-op. Both finishers lock this client, because the timeout
     * runs on the main thread and server events on the socket thread.
     */
    @Synchronized
    private fun finishJoinSuccess(room: String, audience: String?) {
        val cb = pendingJoinSuccess
        clearPendingJoin()
        cb?.let { post { it(room, audience) } }
    }

    @Synchronized
    private fun finishJoinError(message: String) {
        // With no join pending, for example after the timeout already fired or on an unsolicited
        // denial, the message goes to the system-message callback instead.
        val cb = pendingJoinError
        clearPendingJoin()
        if (cb != null) {
            post { cb(message) }
        } else {
            notifySystemMessage(message)
        }
    }

    /**
     * During an auto-restore no joinRoom caller is waiting, so the denial ends the restore and is
     * reported as a system message and a disconnected state while the socket stays open. Otherwise
     * it resolves the pending join as an error.
     */
    private fun handleJoinDenied(message: String) {
        notifyDebug("JOIN DENIED: $message")
        sockWarn("handleJoinDenied message=$message autoRestoreInFlight=$autoRestoreInFlight")
        if (autoRestoreInFlight) {
            autoRestoreInFlight = false
            reconnecting = false
            notifyRestoreState(false)
            notifySystemMessage(message)
            notifyConnectionState(false, message)
            return
        }
        finishJoinError(message)
    }

    /**
     * Resets restore and join state and forgets the desired room so a later reconnect does not
     * re-join. For BAN, DUPLICATE_LOGIN and SESSION_REPLACED it also drops the credentials.
     * Listeners then get, in order, restore=false, a debug line, a system message, the fatal event
     * and connected=false.
     */
    private fun handleFatalRoomExit(
        message: String,
        disconnectSocket: Boolean,
        kind: FatalRoomExitKind = FatalRoomExitKind.GENERIC
    ) {
        sockWarn("handleFatalRoomExit kind=$kind disconnectSocket=$disconnectSocket message=$message")
        autoRestoreInFlight = false
        reconnecting = false
        clearPendingJoin()

        clearDesiredRoom()
        if (requiresFreshAuth(kind)) {
            clearStoredAuth()
        }

        notifyRestoreState(false)
        notifyDebug("FATAL: $message")
        notifySystemMessage(message)
        notifyFatal(kind, message)
        notifyConnectionState(false, message)

        if (disconnectSocket) {
            // Raised before disconnect() so that the disconnect event caused by this call is the
            // one consumed; exceptions from the disconnect are ignored.
            suppressNextDisconnectSignal = true
            try {
                socket?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Accepts a bare array, or an object carrying users, onlineUsers, members or list, the first
     * present winning. It returns null when no array is found, so callers skip the dispatch, while
     * an empty array yields an empty list that is still dispatched. Non-object entries are
     * skipped, the username may end up "", and the role defaults to "user".
     */
    private fun parseOnlineUsersOrNull(arg: Any?): List<SocketRoomUser>? {
        val arr = when (arg) {
            is JSONArray -> arg
            is JSONObject -> arg.optJSONArray("users")
                ?: arg.optJSONArray("onlineUsers")
                ?: arg.optJSONArray("members")
                ?: arg.optJSONArray("list")
            else -> null
        } ?: return null

        val users = ArrayList<SocketRoomUser>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            users.add(
                SocketRoomUser(
                    username = firstNonBlank(
                        o.optString("username"),
                        o.optString("name"),
                        o.optString("user")
                    ).orEmpty(),
                    role = firstNonBlank(o.optString("role"), "user").orEmpty(),
                    ghost = o.optBoolean("ghost", false),
                    gender = o.optString("gender")
                )
            )
        }
        return users
    }

    private fun dispatchOnlineUsers(users: List<SocketRoomUser>) {
        val cb = onOnlineUsers ?: return
        post { cb(users) }
    }

    /**
     * Looks each field up in a nested "message" object first, then at the top level. For example
     * {"from":"Ann","message":{"text":"hi"}} gives from "Ann" and text "hi", and when "message" is
     * a plain string it is read as the text. The sender defaults to "Systeem"; no text at all
     * gives null and the event is dropped.
     */
    private fun parseChatMessage(arg: Any?): SocketChatMessage? {
        if (arg is JSONObject) {
            val msgObj = arg.optJSONObject("message")
            val username = firstNonBlank(
                msgObj?.optString("from"),
                msgObj?.optString("username"),
                msgObj?.optString("name"),
                arg.optString("from"),
                arg.optString("username"),
                arg.optString("name"),
                "Systeem"
            ).orEmpty()

            val text = firstNonBlank(
                msgObj?.optString("text"),
                msgObj?.optString("message"),
                msgObj?.optString("msg"),
                msgObj?.optString("body"),
                msgObj?.optString("content"),
                arg.optString("text"),
                arg.optString("message"),
                arg.optString("msg"),
                arg.optString("body"),
                arg.optString("content")
            ).orEmpty()

            if (text.isBlank()) return null

            // has() is checked first so that a missing timestamp becomes null rather than 0.
            val ts = when {
                msgObj?.has("ts") == true -> msgObj.optLong("ts")
                arg.has("ts") -> arg.optLong("ts")
                else -> null
            }

            val system = (msgObj?.optBoolean("system", false) == true) || arg.optBoolean("system", false)

            val typeField = firstNonBlank(msgObj?.optString("type"), arg.optString("type")).orEmpty().lowercase()
            // Private when either object carries isPrivate=true or the type is "pm" or "private";
            // "to" stays null when absent.
            val isPrivate = (msgObj?.optBoolean("isPrivate", false) == true) || arg.optBoolean("isPrivate", false) || typeField == "pm" || typeField == "private"
            val to = firstNonBlank(msgObj?.optString("to"), arg.optString("to"))

            return SocketChatMessage(
                from = username,
                text = text,
                ts = ts,
                system = system,
                isPrivate = isPrivate,
                to = to
            )
        }

        // A bare string payload becomes a system message from "Systeem" with no timestamp.
        if (arg is String) {
            val text = arg.trim()
            if (text.isBlank()) return null
            return SocketChatMessage(
                from = "Systeem",
                text = text,
                ts = null,
                system = true,
                isPrivate = false,
                to = null
            )
        }

        return null
    }

    private fun dispatchChatMessage(msg: SocketChatMessage) {
        val cb = onChatMessage ?: return
        post { cb(msg) }
    }

    /**
     * Requires non-blank from, type and sdp, else null and the event is ignored. The type is
     * lowercased, sdp may come from "description", and the target is optional.
     */
    private fun parseWebRtcDescriptionPayload(arg: Any?): WebRtcSessionDescriptionPayload? {
        val obj = arg as? JSONObject ?: return null
        val from = firstNonBlank(obj.optString("from"), obj.optString("username"), obj.optString("name"), obj.optString("user")).orEmpty()
        val type = firstNonBlank(obj.optString("type")).orEmpty().lowercase()
        val sdp = firstNonBlank(obj.optString("sdp"), obj.optString("description")).orEmpty()
        val to = firstNonBlank(obj.optString("to"), obj.optString("targetUsername"), obj.optString("target"))
        if (from.isBlank() || type.isBlank() || sdp.isBlank()) return null
        return WebRtcSessionDescriptionPayload(from = from, to = to, type = type, sdp = sdp)
    }

    private fun parseWebRtcIceCandidatePayload(arg: Any?): WebRtcIceCandidatePayload? {
        val obj = arg as? JSONObject ?: return null
        val from = firstNonBlank(obj.optString("from"), obj.optString("username"), obj.optString("name"), obj.optString("user")).orEmpty()
        val candidate = firstNonBlank(obj.optString("candidate"), obj.optString("ice"), obj.optString("value")).orEmpty()
        val sdpMid = firstNonBlank(obj.optString("sdpMid"), obj.optString("id"), obj.optString("mid"))
        // -1 marks an index that is absent or not numeric and makes the candidate rejected;
        // "label" is accepted as an alias, so {"label":0} gives a valid index 0.
        val sdpMLineIndex = when {
            obj.has("sdpMLineIndex") -> obj.optInt("sdpMLineIndex", -1)
            obj.has("label") -> obj.optInt("label", -1)
            else -> -1
        }
        val to = firstNonBlank(obj.optString("to"), obj.optString("targetUsername"), obj.optString("target"))
        if (from.isBlank() || candidate.isBlank() || sdpMLineIndex < 0) return null
        return WebRtcIceCandidatePayload(
            from = from,
            to = to,
            sdpMid = sdpMid,
            sdpMLineIndex = sdpMLineIndex,
            candidate = candidate
        )
    }

    /**
     * An explicit shouldCreateOffer wins. Otherwise an offerRole or role of caller, offerer or
     * initiator means true, and anything else, or a null object, means false.
     */
    private fun parseWebRtcShouldCreateOffer(obj: JSONObject?): Boolean {
        if (obj == null) return false
        return when {
            obj.has("shouldCreateOffer") -> obj.optBoolean("shouldCreateOffer", false)
            else -> {
                val role = firstNonBlank(obj.optString("offerRole"), obj.optString("role")).orEmpty().lowercase()
                role == "caller" || role == "offerer" || role == "initiator"
            }
        }
    }

    /**
     * Takes the peer name from the first of seven fields, target fields included; a bare string is
     * taken as the name with shouldCreateOffer false. A missing name gives null.
     */
    private fun parseWebRtcPeerReady(arg: Any?): Pair<String, Boolean>? {
        return when (arg) {
            is JSONObject -> {
                val peerName = firstNonBlank(
                    arg.optString("from"),
                    arg.optString("username"),
                    arg.optString("name"),
                    arg.optString("user"),
                    arg.optString("displayName"),
                    arg.optString("targetUsername"),
                    arg.optString("target")
                ).orEmpty()
                if (peerName.isBlank()) null else peerName to parseWebRtcShouldCreateOffer(arg)
            }
            is String -> arg.trim().takeIf { it.isNotBlank() }?.let { it to false }
            else -> null
        }
    }

    /**
     * Shares the peer-ready parsing; null when no name is found, and the peer-left handler still
     * dispatches that null.
     */
    private fun parseWebRtcPeerUsername(arg: Any?): String? = parseWebRtcPeerReady(arg)?.first

    /**
     * Never returns null: unknown shapes give an empty list, and entries without a name are
     * skipped. Each pair is later dispatched as a separate peer-ready.
     */
    private fun parseWebRtcUsersInRoom(arg: Any?): List<Pair<String, Boolean>> {
        val arr = when (arg) {
            is JSONArray -> arg
            is JSONObject -> arg.optJSONArray("users")
                ?: arg.optJSONArray("members")
                ?: arg.optJSONArray("list")
            else -> null
        } ?: return emptyList()

        val out = ArrayList<Pair<String, Boolean>>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val peerName = firstNonBlank(
                o.optString("username"),
                o.optString("name"),
                o.optString("user"),
                o.optString("displayName")
            ).orEmpty()
            if (peerName.isBlank()) continue
            out.add(peerName to parseWebRtcShouldCreateOffer(o))
        }
        return out
    }

    private fun dispatchWebRtcPeerReady(username: String, shouldCreateOffer: Boolean) {
        val cb = onWebRtcPeerReady ?: return
        post { cb(username, shouldCreateOffer) }
    }

    private fun dispatchWebRtcOffer(payload: WebRtcSessionDescriptionPayload) {
        val cb = onWebRtcOffer ?: return
        post { cb(payload) }
    }

    private fun dispatchWebRtcAnswer(payload: WebRtcSessionDescriptionPayload) {
        val cb = onWebRtcAnswer ?: return
        post { cb(payload) }
    }

    private fun dispatchWebRtcIceCandidate(payload: WebRtcIceCandidatePayload) {
        val cb = onWebRtcIceCandidate ?: return
        post { cb(payload) }
    }

    private fun dispatchWebRtcPeerLeft(username: String?) {
        val cb = onWebRtcPeerLeft ?: return
        post { cb(username) }
    }

    /**
     * Reads an ack of one of several shapes as (ok, message). For an object, the first of
     * ok/success/authenticated that is present decides, and none present means false. A bare
     * string counts as success unless it contains "error", "denied" or "invalid"; for example
     * "Room denied" gives (false, "Room denied"). A Boolean is used as is, with no message; null
     * and other types give (false, null).
     */
    private fun parseAckOkAndMessage(arg: Any?): Pair<Boolean, String?> {
        return when (arg) {
            is JSONObject -> {
                val ok = when {
                    arg.has("ok") -> arg.optBoolean("ok", false)
                    arg.has("success") -> arg.optBoolean("success", false)
                    arg.has("authenticated") -> arg.optBoolean("authenticated", false)
                    else -> false
                }
                val msg = firstNonBlank(
                    arg.optString("message"),
                    arg.optString("reason"),
                    arg.optString("error")
                )
                ok to msg
            }
            is Boolean -> arg to null
            is String -> {
                val clean = arg.trim()
                when (clean.lowercase()) {
                    "ok", "success" -> true to clean
                    else -> {
                        val looksBad = clean.contains("error", ignoreCase = true) ||
                            clean.contains("denied", ignoreCase = true) ||
                            clean.contains("invalid", ignoreCase = true)
                        if (looksBad) false to clean else true to clean
                    }
                }
            }
            else -> false to null
        }
    }

    /**
     * Without a connected socket, failure is posted and nothing is sent. Otherwise the ack is read
     * through parseAckOkAndMessage, role and audience are taken from an object ack, and a message
     * matching a fatal kind is normalised. onResult always runs on the main thread, so callers
     * continue there.
     */
    private fun emitAuth(
        username: String,
        token: String,
        onResult: (ok: Boolean, role: String?, audience: String?, message: String?) -> Unit
    ) {
        val s = socket
        if (s == null || !s.connected()) {
            post { onResult(false, null, null, "Geen socketverbinding.") }
            return
        }

        val authPayload = JSONObject().apply {
            put("username", username)
            put("token", token)
        }

        // The token is masked only in this debug copy; the emitted payload carries the real token.
        notifyDebug("OUT auth: ${payloadPreview(redactToken(authPayload))}")

        s.emit("auth", authPayload, Ack { args ->
            val ackPayload = args.firstOrNull()
            val obj = ackPayload as? JSONObject
            val parsed = parseAckOkAndMessage(ackPayload)
            val ok = parsed.first || (obj?.optBoolean("ok", false) == true)
            val role = firstNonBlank(obj?.optString("role"))
            val audience = firstNonBlank(obj?.optString("audience"))
            val world = firstNonBlank(obj?.optString("world"))
            val fatalKind = serverMessageToFatalKind(parsed.second)
            val message = if (fatalKind != null) {
                normalizeFatalMessage(fatalKind, parsed.second)
            } else {
                parsed.second
            }

            notifyDebug("ACK auth: ${payloadPreview(ackPayload)}")
            post { onResult(ok, role, audience, message) }
        })
    }

    /**
     * No ack is used: the outcome arrives later as joined-room, room-denied, room-full or
     * room-locked. The room is sent under both "room" and "roomName", audience only when it is
     * teen or adult, and the world is normalised. Nothing happens when the socket is null.
     */
    private fun emitJoinPayload(username: String, token: String, roomName: String, audience: String?, world: String) {
        val s = socket ?: return
        val payload = JSONObject().apply {
            put("username", username)
            put("token", token)
            put("room", roomName)
            put("roomName", roomName)
            val normalizedAudience = audience?.trim()?.lowercase()
            if (normalizedAudience == "teen" || normalizedAudience == "adult") put("audience", normalizedAudience)
            put("world", normalizeWorld(world))
        }
        notifyDebug("OUT join room: ${payloadPreview(redactToken(payload))}")
        s.emit("join room", payload)
    }

    /**
     * Runs on a reconnect. With no stored credentials the restore just ends. The room, audience
     * and world are captured before the auth round trip, with audience falling back to the stored
     * auth audience and world to the current world. A failed re-auth becomes a fatal exit that
     * disconnects the socket.
     */
    private fun tryRestoreAfterReconnect() {
        val username = authUsername
        val token = authToken

        if (username.isNullOrBlank() || token.isNullOrBlank()) {
            reconnecting = false
            autoRestoreInFlight = false
            notifyRestoreState(false)
            return
        }

        val roomToRestore = desiredRoomName
        val audienceToRestore = desiredRoomAudience ?: authAudience
        val worldToRestore = desiredRoomWorld ?: currentWorld

        emitAuth(username, token) { ok, _, audience, message ->
            if (!ok) {
                reconnecting = false
                autoRestoreInFlight = false
                notifyRestoreState(false)
                val fatalKind = serverMessageToFatalKind(message)
                val msg = when {
                    fatalKind != null -> normalizeFatalMessage(fatalKind, message)
                    !message.isNullOrBlank() -> message
                    else -> "Opnieuw verbinden mislukt. Log opnieuw in."
                }
                handleFatalRoomExit(msg, true, fatalKind ?: FatalRoomExitKind.GENERIC)
                return@emitAuth
            }

            // A server-supplied audience replaces the stored one and is used on the next restore.
            if (!audience.isNullOrBlank()) authAudience = audience

            // Without a desired room, re-auth alone completes the restore.
            if (roomToRestore.isNullOrBlank()) {
                reconnecting = false
                autoRestoreInFlight = false
                notifyRestoreState(false)
                notifySystemMessage("Verbinding hersteld.")
                return@emitAuth
            }

            // From here on the restore finishes only when joined-room or a denial handler sees the
            // flag.
            autoRestoreInFlight = true
            notifyRestoreState(true)
            emitJoinPayload(username, token, roomToRestore, audienceToRestore, worldToRestore)
        }
    }

    /**
     * Replaces both callbacks; an omitted argument is null and clears that callback.
     */
    fun setRoomCallbacks(
        onOnlineUsers: ((List<SocketRoomUser>) -> Unit)? = null,
        onChatMessage: ((SocketChatMessage) -> Unit)? = null
    ) {
        this.onOnlineUsers = onOnlineUsers
        this.onChatMessage = onChatMessage
    }

    /**
     * Replaces all five WebRTC callbacks at once; any omitted one is cleared.
     */
    fun setWebRtcCallbacks(
        onPeerReady: ((username: String, shouldCreateOffer: Boolean) -> Unit)? = null,
        onOffer: ((payload: WebRtcSessionDescriptionPayload) -> Unit)? = null,
        onAnswer: ((payload: WebRtcSessionDescriptionPayload) -> Unit)? = null,
        onIceCandidate: ((payload: WebRtcIceCandidatePayload) -> Unit)? = null,
        onPeerLeft: ((username: String?) -> Unit)? = null
    ) {
        this.onWebRtcPeerReady = onPeerReady
        this.onWebRtcOffer = onOffer
        this.onWebRtcAnswer = onAnswer
        this.onWebRtcIceCandidate = onIceCandidate
        this.onWebRtcPeerLeft = onPeerLeft
    }

    fun setDebugCallback(onDebugEvent: ((String) -> Unit)?) {
        this.onDebugEvent = onDebugEvent
    }

    fun setFatalCallback(onFatalEvent: ((FatalRoomExit) -> Unit)?) {
        this.onFatalEvent = onFatalEvent
    }

    fun setRestoreStateCallback(onRestoreStateChanged: ((Boolean) -> Unit)?) {
        this.onRestoreStateChanged = onRestoreStateChanged
    }

    /**
     * Every event bound this way is previewed through debugIncoming before its handler runs.
     * connect, disconnect and connect_error are registered with s.on directly and write their own
     * debug lines.
     */
    private fun bindEvent(s: Socket, eventName: String, handler: (Array<out Any?>) -> Unit) {
        s.on(eventName) { args ->
            debugIncoming(eventName, args)
            handler(args)
        }
    }

    /**
     * Tears down any previous socket, calling off() before disconnect() so the old socket's events
     * reach no handler. It resets join, restore and desired-room state but not stored credentials.
     * A new socket is then built with a world query, every handler is registered, and it connects.
     */
    fun connect(
        world: String,
        onConnectionState: (connected: Boolean, message: String?) -> Unit,
        onSystemMessage: (message: String) -> Unit
    ) {
        sockLog("connect world=$world stack=${shortStack()}")
        clearPendingJoin()
        desiredRoomName = null
        desiredRoomAudience = null
        desiredRoomWorld = null
        autoRestoreInFlight = false
        reconnecting = false
        suppressNextDisconnectSignal = false
        everConnected = false
        try {
            socket?.off()
            socket?.disconnect()
        } catch (_: Exception) {
        }
        socket = null
        currentWorld = "nl"

        this.onConnectionState = onConnectionState
        this.onSystemMessage = onSystemMessage

        currentWorld = normalizeWorld(world)
        val encodedWorld = URLEncoder.encode(currentWorld, "UTF-8")
        // forceNew gives a connection of its own instead of sharing one; reconnection is on, and
        // 10_000 ms is the connect timeout.
        val opts = IO.Options.builder()
            .setForceNew(true)
            .setReconnection(true)
            .setTimeout(10_000)
            .setQuery("world=$encodedWorld")
            .build()

        val s = IO.socket(baseUrl, opts)
            .also { socket = it }

        // A connect counts as a reconnect if this socket connected before or a drop set
        // reconnecting. A restore starts only when credentials are stored; otherwise the restore
        // flags are reset and restore=false is reported.
        s.on("connect") {
            notifyDebug("SOCKET CONNECT")
            val wasReconnect = everConnected || reconnecting
            everConnected = true
            notifyConnectionState(true, null)

            if (wasReconnect && authUsername != null && authToken != null) {
                reconnecting = true
                if (!desiredRoomName.isNullOrBlank()) {
                    notifyRestoreState(true)
                    notifySystemMessage("Verbinding hersteld. Room opnieuw verbinden...")
                } else {
                    notifySystemMessage("Verbinding hersteld.")
                }
                tryRestoreAfterReconnect()
            } else {
                reconnecting = false
                autoRestoreInFlight = false
                notifyRestoreState(false)
            }
        }

        // The reason is the first argument's text, or "Disconnected". One event is swallowed after
        // a client-side fatal disconnect. After a real session, the client enters reconnecting and
        // abandons any restore join already sent, since the next connect starts a new one.
        s.on("disconnect") { args ->
            val reason = firstNonBlank(
                textOf(args.firstOrNull()),
                "Disconnected"
            )
            notifyDebug("SOCKET DISCONNECT: $reason")
            if (suppressNextDisconnectSignal) {
                suppressNextDisconnectSignal = false
                return@on
            }
            notifyConnectionState(false, reason)

            if (everConnected) {
                reconnecting = true
                autoRestoreInFlight = false
                if (!desiredRoomName.isNullOrBlank()) {
                    notifyRestoreState(true)
                }
                notifySystemMessage("Verbinding tijdelijk weg ($reason). Opnieuw verbinden...")
            }
        }

        // Reports disconnected with the error text; the "reconnect failed" message appears only
        // after a first successful connect, so a failed first connect shows only through the
        // connection state.
        s.on("connect_error") { args ->
            val msg = firstNonBlank(
                textOf(args.firstOrNull()),
                "Socket connect fout"
            )
            notifyDebug("SOCKET CONNECT_ERROR: $msg")
            notifyConnectionState(false, msg)
            if (everConnected) {
                notifySystemMessage("Herverbinden mislukt: $msg")
            }
        }

        // Every alias is handled the same way; a payload that does not parse as a list is ignored.
        val onlineUsersEvents = listOf(
            "online users",
            "online-users",
            "room-users",
            "room users",
            "users",
            "user-list",
            "user list"
        )
        onlineUsersEvents.forEach { eventName ->
            bindEvent(s, eventName) { args ->
                parseOnlineUsersOrNull(args.firstOrNull())?.let(::dispatchOnlineUsers)
            }
        }

        // All chat aliases share parseChatMessage, including the generic "message" event.
        val chatEvents = listOf(
            "chat message",
            "chat-message",
            "room-message",
            "message"
        )
        chatEvents.forEach { eventName ->
            bindEvent(s, eventName) { args ->
                parseChatMessage(args.firstOrNull())?.let(::dispatchChatMessage)
            }
        }

        // A parsable payload is dispatched as chat with system forced true. Anything else, such as
        // an object with no text field, goes to the system-message channel as text, an object
        // becoming its JSON text.
        bindEvent(s, "system-message") { args ->
            parseChatMessage(args.firstOrNull())?.let { parsed ->
                dispatchChatMessage(parsed.copy(system = true))
            } ?: notifySystemMessage(firstNonBlank(textOf(args.firstOrNull())))
        }

        // Peer-ready, users-in-room and peer-joined events all end in onWebRtcPeerReady, one call
        // per peer.
        val webRtcPeerReadyEvents = listOf(
            "webrtc-peer-ready",
            "webrtc ready",
            "webrtc-ready"
        )
        webRtcPeerReadyEvents.forEach { eventName ->
            bindEvent(s, eventName) { args ->
                val payload = parseWebRtcPeerReady(args.firstOrNull())
                if (payload != null) dispatchWebRtcPeerReady(payload.first, payload.second)
            }
        }

        val webRtcRoomUserEvents = listOf(
            "webrtc-users-in-room",
            "webrtc users in room"
        )
        webRtcRoomUserEvents.forEach { eventName ->
            bindEvent(s, eventName) { args ->
                parseWebRtcUsersInRoom(args.firstOrNull()).forEach { roomUser ->
                    dispatchWebRtcPeerReady(roomUser.first, roomUser.second)
                }
            }
        }

        val webRtcPeerJoinedEvents = listOf(
            "webrtc-peer-joined",
            "webrtc peer joined"
        )
        webRtcPeerJoinedEvents.forEach { eventName ->
            bindEvent(s, eventName) { args ->
                val payload = parseWebRtcPeerReady(args.firstOrNull())
                if (payload != null) dispatchWebRtcPeerReady(payload.first, payload.second)
            }
        }

        // Only a system message is shown; join and restore state are untouched.
        bindEvent(s, "video-room-denied") { args ->
            val payload = args.firstOrNull() as? JSONObject
            val message = firstNonBlank(
                payload?.optString("reason"),
                payload?.optString("message"),
                textOf(args.firstOrNull())
            )
            if (!message.isNullOrBlank()) notifySystemMessage(message)
        }

        // Offer, answer and ICE events are dropped when they fail their parser's required fields.
        val webRtcOfferEvents = listOf(
            "webrtc-offer",
            "webrtc offer"
        )
        webRtcOfferEvents.forEach { eventName ->
            bindEvent(s, eventName) { args ->
                parseWebRtcDescriptionPayload(args.firstOrNull())?.let(::dispatchWebRtcOffer)
            }
        }

        val webRtcAnswerEvents = listOf(
            "webrtc-answer",
            "webrtc answer"
        )
        webRtcAnswerEvents.forEach { eventName ->
            bindEvent(s, eventName) { args ->
                parseWebRtcDescriptionPayload(args.firstOrNull())?.let(::dispatchWebRtcAnswer)
            }
        }

        val webRtcIceEvents = listOf(
            "webrtc-ice-candidate",
            "webrtc ice candidate"
        )
        webRtcIceEvents.forEach { eventName ->
            bindEvent(s, eventName) { args ->
                parseWebRtcIceCandidatePayload(args.firstOrNull())?.let(::dispatchWebRtcIceCandidate)
            }
        }

        // Dispatched even when no peer name can be read, in which case the callback receives null.
        val webRtcPeerLeftEvents = listOf(
            "webrtc-peer-left",
            "webrtc peer left"
        )
        webRtcPeerLeftEvents.forEach { eventName ->
            bindEvent(s, eventName) { args ->
                dispatchWebRtcPeerLeft(parseWebRtcPeerUsername(args.firstOrNull()))
            }
        }

        // The server's join confirmation. The desired room, audience and world are overwritten
        // only by fields that are present, so missing fields keep the joinRoom values, and a user
        // list in the payload is dispatched. Any restore ends. A pending joinRoom gets success,
        // possibly with a blank room, and otherwise a finished auto-restore posts a reconnected
        // message.
        val joinedRoomEvents = listOf("joined-room", "joined room")
        joinedRoomEvents.forEach { eventName ->
            bindEvent(s, eventName) { args ->
                val payload = args.firstOrNull() as? JSONObject
                val room = firstNonBlank(
                    payload?.optString("room"),
                    payload?.optString("name"),
                    payload?.optString("roomName")
                ).orEmpty()
                val audience = firstNonBlank(payload?.optString("audience"))
                val world = firstNonBlank(payload?.optString("world"))

                if (room.isNotBlank()) desiredRoomName = room
                if (!audience.isNullOrBlank()) desiredRoomAudience = audience
                if (!world.isNullOrBlank()) {
                    desiredRoomWorld = normalizeWorld(world)
                    currentWorld = normalizeWorld(world)
                }

                parseOnlineUsersOrNull(payload)?.let(::dispatchOnlineUsers)

                // Read before the flag is reset below, since the reset would hide it.
                val wasAutoRestore = autoRestoreInFlight
                autoRestoreInFlight = false
                reconnecting = false
                notifyRestoreState(false)

                if (pendingJoinSuccess != null) {
                    finishJoinSuccess(room, audience)
                } else if (wasAutoRestore) {
                    notifySystemMessage(if (room.isNotBlank()) "Opnieuw verbonden met room: $room" else "Opnieuw verbonden met room.")
                }
            }
        }

        // The reason falls back to "Join geweigerd." and is classified. Fatal kinds exit the room,
        // disconnecting only for kinds that need fresh auth; anything else is an ordinary join
        // denial.
        val roomDeniedEvents = listOf("room-denied", "room denied")
        roomDeniedEvents.forEach { eventName ->
            bindEvent(s, eventName) { args ->
                val payload = args.firstOrNull() as? JSONObject
                val reason = firstNonBlank(
                    payload?.optString("reason"),
                    payload?.optString("message"),
                    textOf(args.firstOrNull()),
                    "Join geweigerd."
                ).orEmpty()

                val fatalKind = serverMessageToFatalKind(reason)
                if (fatalKind != null) {
                    handleFatalRoomExit(
                        normalizeFatalMessage(fatalKind, reason),
                        requiresFreshAuth(fatalKind),
                        fatalKind
                    )
                } else {
                    handleJoinDenied(reason)
                }
            }
        }

        // max defaults to 20 when absent or not numeric; {"room":"Lobby","max":30} gives "Lobby is
        // vol (30).", and without a room a generic text is used.
        bindEvent(s, "room-full") { args ->
            val payload = args.firstOrNull() as? JSONObject
            val room = firstNonBlank(payload?.optString("room"))
            val max = if (payload?.has("max") == true) payload.optInt("max", 20) else 20
            val msg = if (room != null) "$room is vol ($max)." else "Deze room is vol."
            handleJoinDenied(msg)
        }

        // Treated like a denial, so it fails a pending join or ends an auto-restore.
        bindEvent(s, "room-locked") { args ->
            val payload = args.firstOrNull() as? JSONObject
            val room = firstNonBlank(payload?.optString("room"))
            val msg = if (room != null) "$room is tijdelijk op slot." else "Deze room is tijdelijk op slot."
            handleJoinDenied(msg)
        }

        // Always disconnects and drops the stored credentials.
        bindEvent(s, "duplicate-login") { args ->
            val payload = args.firstOrNull() as? JSONObject
            val msg = firstNonBlank(
                payload?.optString("message"),
                textOf(args.firstOrNull()),
                "Deze gebruikersnaam is al online."
            )
            handleFatalRoomExit(msg ?: "Deze gebruikersnaam is al online.", true, FatalRoomExitKind.DUPLICATE_LOGIN)
        }

        // Takes the reason, then the message, then the raw argument text; normalisation replaces
        // an empty result with the fixed ban text. Each alias disconnects and clears credentials.
        val bannedEvents = listOf("banned", "ban", "blocked")
        bannedEvents.forEach { eventName ->
            bindEvent(s, eventName) { args ->
                val payload = args.firstOrNull() as? JSONObject
                val msg = firstNonBlank(
                    payload?.optString("reason"),
                    payload?.optString("message"),
                    textOf(args.firstOrNull())
                )
                handleFatalRoomExit(normalizeFatalMessage(FatalRoomExitKind.BAN, msg), true, FatalRoomExitKind.BAN)
            }
        }

        // Disconnects and clears credentials, with the fixed text as a fallback.
        val sessionReplacedEvents = listOf("session-replaced", "session replaced")
        sessionReplacedEvents.forEach { eventName ->
            bindEvent(s, eventName) { args ->
                val payload = args.firstOrNull() as? JSONObject
                val msg = firstNonBlank(
                    payload?.optString("message"),
                    textOf(args.firstOrNull()),
                    "Dit account is al actief op een ander apparaat of in een andere browser."
                )
                handleFatalRoomExit(
                    msg ?: "Dit account is al actief op een ander apparaat of in een andere browser.",
                    true,
                    FatalRoomExitKind.SESSION_REPLACED
                )
            }
        }

        // The socket stays open and credentials are kept, but the desired room is cleared so a
        // reconnect does not re-join it.
        bindEvent(s, "kicked") { args ->
            val payload = args.firstOrNull() as? JSONObject
            val msg = firstNonBlank(
                payload?.optString("reason"),
                payload?.optString("message"),
                textOf(args.firstOrNull()),
                "Je bent uit de room gezet."
            )
            handleFatalRoomExit(msg ?: "Je bent uit de room gezet.", false, FatalRoomExitKind.KICK)
        }

        // Handled like a kick: no disconnect, credentials kept, desired room cleared.
        bindEvent(s, "room-closed") { args ->
            val payload = args.firstOrNull() as? JSONObject
            val msg = firstNonBlank(
                payload?.optString("message"),
                textOf(args.firstOrNull()),
                "Room is tijdelijk gesloten."
            )
            handleFatalRoomExit(msg ?: "Room is tijdelijk gesloten.", false, FatalRoomExitKind.ROOM_CLOSED)
        }

        // Generic server error: blank text is ignored, fatal text causes a room exit, and other
        // text is shown as a system message.
        bindEvent(s, "error") { args ->
            val msg = firstNonBlank(textOf(args.firstOrNull()))
            val fatalKind = serverMessageToFatalKind(msg)
            if (fatalKind != null) {
                handleFatalRoomExit(normalizeFatalMessage(fatalKind, msg), requiresFreshAuth(fatalKind), fatalKind)
            } else if (!msg.isNullOrBlank()) {
                notifySystemMessage(msg)
            }
        }

        // Connecting only after all handlers are registered means no early event arrives without a
        // handler.
        s.connect()
    }

    /**
     * Credentials are stored only on success and cleared on failure, before onResult runs.
     * onResult runs inside emitAuth's posted block, so it is on the main thread.
     */
    fun authenticate(
        username: String,
        token: String,
        onResult: (ok: Boolean, role: String?, audience: String?, message: String?) -> Unit
    ) {
        sockLog("authenticate username=$username tokenPresent=${token.isNotBlank()} room=$desiredRoomName")
        emitAuth(username, token) { ok, role, audience, message ->
            sockLog("authenticate result ok=$ok role=$role audience=$audience message=$message")
            if (ok) {
                authUsername = username
                authToken = token
                authAudience = audience
            } else {
                clearStoredAuth()
            }
            onResult(ok, role, audience, message)
        }
    }

    /**
     * Blank room names are dropped and the current world is sent. Without a connected socket, an
     * empty map and null are posted. From the ack, sizes becomes a map with non-numeric values
     * read as 0, and maxPerRoom is null when absent, or 20 when present but not numeric.
     */
    fun requestRoomSizes(
        roomNames: List<String>,
        username: String,
        token: String,
        audience: String?,
        onResult: (sizes: Map<String, Int>, maxPerRoom: Int?) -> Unit
    ) {
        val s = socket
        if (s == null || !s.connected()) {
            post { onResult(emptyMap(), null) }
            return
        }

        val roomsArr = JSONArray().apply {
            roomNames.forEach { room ->
                if (room.isNotBlank()) put(room)
            }
        }

        val payload = JSONObject().apply {
            put("rooms", roomsArr)
            put("username", username)
            put("token", token)
            put("world", currentWorld)
            val normalizedAudience = audience?.trim()?.lowercase()
            if (normalizedAudience == "teen" || normalizedAudience == "adult") put("audience", normalizedAudience)
        }

        notifyDebug("OUT get-room-sizes: ${payloadPreview(redactToken(payload))}")

        s.emit("get-room-sizes", payload, Ack { args ->
            val obj = args.firstOrNull() as? JSONObject
            val sizesObj = obj?.optJSONObject("sizes")
            val maxPerRoom = if (obj?.has("maxPerRoom") == true) obj.optInt("maxPerRoom", 20) else null

            val out = mutableMapOf<String, Int>()
            if (sizesObj != null) {
                val keys = sizesObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    out[key] = sizesObj.optInt(key, 0)
                }
            }

            notifyDebug("ACK get-room-sizes: ${payloadPreview(args.firstOrNull())}")
            post { onResult(out, maxPerRoom) }
        })
    }

    /**
     * Replaces any earlier pending join without calling its callbacks. Credentials and the desired
     * room are stored before emitting, so a reconnect during the join can restore it. The outcome
     * arrives through joined-room or a denial event, or as "Join timeout." after 10 s on the main
     * handler.
     */
    fun joinRoom(
        username: String,
        token: String,
        roomName: String,
        audience: String?,
        onSuccess: (room: String, audience: String?) -> Unit,
        onError: (message: String) -> Unit
    ) {
        sockLog("joinRoom username=$username room=$roomName audience=$audience tokenPresent=${token.isNotBlank()}")
        val s = socket
        if (s == null || !s.connected()) {
            post { onError("Geen socketverbinding.") }
            return
        }

        clearPendingJoin()
        pendingJoinSuccess = onSuccess
        pendingJoinError = onError

        authUsername = username
        authToken = token
        authAudience = audience

        desiredRoomName = roomName
        desiredRoomAudience = audience
        desiredRoomWorld = currentWorld
        autoRestoreInFlight = false

        val timeout = Runnable {
            finishJoinError("Join timeout.")
        }
        pendingJoinTimeout = timeout
        mainHandler.postDelayed(timeout, 10_000L)

        emitJoinPayload(username, token, roomName, audience, currentWorld)
    }

    /**
     * Returns true once the event is handed to the socket, not when the server accepts it.
     * onResult gets a server verdict only from an ack with at least one argument; an empty ack is
     * ignored. A refusal without text reads "Versturen geweigerd."
     */
    fun sendChatMessage(
        text: String,
        onResult: ((ok: Boolean, message: String?) -> Unit)? = null
    ): Boolean {
        val s = socket
        if (s == null || !s.connected()) {
            onResult?.let { post { it(false, "Geen socketverbinding.") } }
            return false
        }

        val clean = text.trim()
        if (clean.isBlank()) {
            onResult?.let { post { it(false, "Leeg bericht.") } }
            return false
        }

        notifyDebug("OUT chat message: ${payloadPreview(clean)}")
        try {
            s.emit("chat message", clean, Ack { args ->
                if (args.isEmpty()) return@Ack
                val parsed = parseAckOkAndMessage(args.firstOrNull())
                notifyDebug("ACK chat message: ${payloadPreview(args.firstOrNull())}")
                if (onResult != null) {
                    val ok = parsed.first
                    post { onResult(ok, if (ok) null else (parsed.second ?: "Versturen geweigerd.")) }
                }
            })
            return true
        } catch (e: Exception) {
            onResult?.let { post { it(false, e.message ?: "Versturen mislukt.") } }
            return false
        }
    }

    /**
     * Sent as the chat command "/pm target text"; for example (" bob ", " hi ") sends "/pm bob
     * hi". Result handling is that of sendChatMessage.
     */
    fun sendPrivateMessage(
        targetUsername: String,
        text: String,
        onResult: ((ok: Boolean, message: String?) -> Unit)? = null
    ): Boolean {
        val target = targetUsername.trim()
        if (target.isBlank()) {
            onResult?.let { post { it(false, "Geen doelgebruiker gekozen.") } }
            return false
        }

        val clean = text.trim()
        if (clean.isBlank()) {
            onResult?.let { post { it(false, "Leeg privébericht.") } }
            return false
        }

        return sendChatMessage("/pm $target $clean", onResult)
    }

    /**
     * No ack is requested, so onResult(true) means only that the event was emitted, not that the
     * kick took effect.
     */
    fun modKickUser(
        targetUsername: String,
        roomName: String,
        reason: String = "",
        onResult: ((ok: Boolean, message: String?) -> Unit)? = null
    ): Boolean {
        val s = socket
        if (s == null || !s.connected()) {
            onResult?.let { post { it(false, "Geen socketverbinding.") } }
            return false
        }

        val target = targetUsername.trim()
        val room = roomName.trim()
        if (target.isBlank() || room.isBlank()) {
            onResult?.let { post { it(false, "Doel of room ontbreekt.") } }
            return false
        }

        val payload = JSONObject().apply {
            put("targetUsername", target)
            put("room", room)
            val cleanReason = reason.trim()
            if (cleanReason.isNotBlank()) put("reason", cleanReason)
        }

        notifyDebug("OUT mod-kick-user: ${payloadPreview(payload)}")
        try {
            s.emit("mod-kick-user", payload)
            onResult?.let { post { it(true, null) } }
            return true
        } catch (e: Exception) {
            onResult?.let { post { it(false, e.message ?: "Kick versturen mislukt.") } }
            return false
        }
    }

    /**
     * Unlike the kick, the outcome comes from the server's ack; minutes is sent unchanged.
     */
    fun modBanUser(
        targetUsername: String,
        roomName: String,
        minutes: Int,
        reason: String = "",
        onResult: ((ok: Boolean, message: String?) -> Unit)? = null
    ): Boolean {
        val s = socket
        if (s == null || !s.connected()) {
            onResult?.let { post { it(false, "Geen socketverbinding.") } }
            return false
        }

        val target = targetUsername.trim()
        val room = roomName.trim()
        if (target.isBlank() || room.isBlank()) {
            onResult?.let { post { it(false, "Doel of room ontbreekt.") } }
            return false
        }

        val payload = JSONObject().apply {
            put("targetUsername", target)
            put("room", room)
            put("minutes", minutes)
            val cleanReason = reason.trim()
            if (cleanReason.isNotBlank()) put("reason", cleanReason)
        }

        notifyDebug("OUT mod-ban-user: ${payloadPreview(payload)}")
        try {
            s.emit("mod-ban-user", payload, Ack { args ->
                val parsed = parseAckOkAndMessage(args.firstOrNull())
                notifyDebug("ACK mod-ban-user: ${payloadPreview(args.firstOrNull())}")
                if (onResult != null) {
                    val ok = parsed.first
                    post { onResult(ok, if (ok) null else (parsed.second ?: "Ban geweigerd.")) }
                }
            })
            return true
        } catch (e: Exception) {
            onResult?.let { post { it(false, e.message ?: "Ban versturen mislukt.") } }
            return false
        }
    }

    /**
     * Ack-based like the ban; a refusal without text reads "Room purge geweigerd."
     */
    fun modRoomPurgeLock(
        roomName: String,
        onResult: ((ok: Boolean, message: String?) -> Unit)? = null
    ): Boolean {
        val s = socket
        if (s == null || !s.connected()) {
            onResult?.let { post { it(false, "Geen socketverbinding.") } }
            return false
        }

        val room = roomName.trim()
        if (room.isBlank()) {
            onResult?.let { post { it(false, "Room ontbreekt.") } }
            return false
        }

        val payload = JSONObject().apply {
            put("room", room)
        }

        notifyDebug("OUT mod-room-purge-lock: ${payloadPreview(payload)}")
        try {
            s.emit("mod-room-purge-lock", payload, Ack { args ->
                val parsed = parseAckOkAndMessage(args.firstOrNull())
                notifyDebug("ACK mod-room-purge-lock: ${payloadPreview(args.firstOrNull())}")
                if (onResult != null) {
                    val ok = parsed.first
                    post { onResult(ok, if (ok) null else (parsed.second ?: "Room purge geweigerd.")) }
                }
            })
            return true
        } catch (e: Exception) {
            onResult?.let { post { it(false, e.message ?: "Room purge mislukt.") } }
            return false
        }
    }

    /**
     * Targets the desired room, so it returns false before a joinRoom or after leaving. The
     * username goes under both "username" and "name" when given.
     */
    fun joinVideoRoom(username: String? = null): Boolean {
        val s = socket
        val room = desiredRoomName
        sockLog("joinVideoRoom room=$room connected=${s?.connected() == true} username=${username?.trim().orEmpty()}")
        if (s == null || !s.connected()) return false
        if (room.isNullOrBlank()) return false

        val payload = JSONObject().apply {
            put("room", room)
            put("world", currentWorld)
            val cleanUsername = username?.trim().orEmpty()
            if (cleanUsername.isNotBlank()) {
                put("username", cleanUsername)
                put("name", cleanUsername)
            }
        }

        notifyDebug("OUT join-video-room: ${payloadPreview(payload)}")
        return try {
            s.emit("join-video-room", payload)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * False without a connected socket or desired room; true means only that the event was
     * emitted.
     */
    fun sendWebRtcReady(): Boolean {
        val s = socket
        val room = desiredRoomName
        sockLog("sendWebRtcReady room=$room connected=${s?.connected() == true}")
        if (s == null || !s.connected() || room.isNullOrBlank()) return false

        val payload = JSONObject().apply {
            put("room", room)
            put("world", currentWorld)
        }

        notifyDebug("OUT webrtc-ready: ${payloadPreview(payload)}")
        return try {
            s.emit("webrtc-ready", payload)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The target is sent under both "targetUsername" and "to"; room and world come from the
     * current state.
     */
    fun sendWebRtcOffer(targetUsername: String, payload: WebRtcSessionDescriptionPayload): Boolean {
        val s = socket
        sockLog("sendWebRtcOffer target=${targetUsername.trim()} room=$desiredRoomName sdpLen=${payload.sdp.length}")
        val room = desiredRoomName
        val target = targetUsername.trim()
        if (s == null || !s.connected() || room.isNullOrBlank() || target.isBlank()) return false

        val body = JSONObject().apply {
            put("room", room)
            put("world", currentWorld)
            put("targetUsername", target)
            put("to", target)
            put("type", payload.type)
            put("sdp", payload.sdp)
        }

        notifyDebug("OUT webrtc-offer: ${payloadPreview(body)}")
        return try {
            s.emit("webrtc-offer", body)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Same shape as the offer with the answer's type and SDP.
     */
    fun sendWebRtcAnswer(targetUsername: String, payload: WebRtcSessionDescriptionPayload): Boolean {
        val s = socket
        sockLog("sendWebRtcAnswer target=${targetUsername.trim()} room=$desiredRoomName sdpLen=${payload.sdp.length}")
        val room = desiredRoomName
        val target = targetUsername.trim()
        if (s == null || !s.connected() || room.isNullOrBlank() || target.isBlank()) return false

        val body = JSONObject().apply {
            put("room", room)
            put("world", currentWorld)
            put("targetUsername", target)
            put("to", target)
            put("type", payload.type)
            put("sdp", payload.sdp)
        }

        notifyDebug("OUT webrtc-answer: ${payloadPreview(body)}")
        return try {
            s.emit("webrtc-answer", body)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Same routing fields as offer and answer, plus the candidate line and its media identifiers.
     */
    fun sendWebRtcIceCandidate(targetUsername: String, payload: WebRtcIceCandidatePayload): Boolean {
        val s = socket
        sockLog("sendWebRtcIceCandidate target=${targetUsername.trim()} room=$desiredRoomName mid=${payload.sdpMid} index=${payload.sdpMLineIndex}")
        val room = desiredRoomName
        val target = targetUsername.trim()
        if (s == null || !s.connected() || room.isNullOrBlank() || target.isBlank()) return false

        val body = JSONObject().apply {
            put("room", room)
            put("world", currentWorld)
            put("targetUsername", target)
            put("to", target)
            put("candidate", payload.candidate)
            // org.json put with a null value removes the key, so a null sdpMid is left out of the
            // payload.
            put("sdpMid", payload.sdpMid)
            put("sdpMLineIndex", payload.sdpMLineIndex)
        }

        notifyDebug("OUT webrtc-ice-candidate: ${payloadPreview(body)}")
        return try {
            s.emit("webrtc-ice-candidate", body)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Needs the desired room, so leaveRoom calls it before clearing that field.
     */
    fun sendWebRtcPeerLeft(): Boolean {
        val s = socket
        val room = desiredRoomName
        sockWarn("sendWebRtcPeerLeft room=$room connected=${s?.connected() == true} stack=${shortStack()}")
        if (s == null || !s.connected() || room.isNullOrBlank()) return false

        val payload = JSONObject().apply {
            put("room", room)
            put("world", currentWorld)
        }

        notifyDebug("OUT webrtc-peer-left: ${payloadPreview(payload)}")
        return try {
            s.emit("webrtc-peer-left", payload)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Announces peer-left first, while the desired room is still set. It then clears room and join
     * state and sends leave-video-room for the captured previous room, followed by "leave room",
     * which is sent even without a room. With a null socket nothing is emitted, and exceptions
     * from the emits are ignored.
     */
    fun leaveRoom() {
        val previousRoom = desiredRoomName
        sockWarn("leaveRoom previousRoom=$previousRoom stack=${shortStack()}")
        if (!previousRoom.isNullOrBlank()) {
            sendWebRtcPeerLeft()
        }
        desiredRoomName = null
        desiredRoomAudience = null
        autoRestoreInFlight = false
        reconnecting = false
        clearPendingJoin()
        notifyRestoreState(false)

        try {
            val s = socket
            if (!previousRoom.isNullOrBlank()) {
                val videoPayload = JSONObject().apply {
                    put("room", previousRoom)
                    put("world", currentWorld)
                }
                notifyDebug("OUT leave-video-room: ${payloadPreview(videoPayload)}")
                s?.emit("leave-video-room", videoPayload)
            }
            notifyDebug("OUT leave room")
            s?.emit("leave room")
        } catch (_: Exception) {
        }
    }

    /**
     * Full reset: off() runs before disconnect() so no disconnect event reaches the handlers.
     * Every callback is cleared, so after a later connect the room, WebRTC, debug, fatal and
     * restore callbacks must be registered again.
     */
    fun disconnect() {
        sockWarn("disconnect stack=${shortStack()} room=$desiredRoomName")
        clearPendingJoin()
        clearDesiredRoom()
        autoRestoreInFlight = false
        reconnecting = false
        suppressNextDisconnectSignal = false
        everConnected = false
        notifyRestoreState(false)

        try {
            socket?.off()
            socket?.disconnect()
        } catch (_: Exception) {
        }

        socket = null
        currentWorld = "nl"
        onConnectionState = null
        onSystemMessage = null
        onOnlineUsers = null
        onChatMessage = null
        onDebugEvent = null
        onFatalEvent = null
        onRestoreStateChanged = null
        onWebRtcPeerReady = null
        onWebRtcOffer = null
        onWebRtcAnswer = null
        onWebRtcIceCandidate = null
        onWebRtcPeerLeft = null
    }
}
