package com.example.squarechatmobile

import com.example.squarechatmobile.data.FatalRoomExitKind
import com.example.squarechatmobile.data.SessionData

// Reads the first non-blank string returned by one of the named no-arg getters, looked up reflectively.
private fun roomSessionReadStringFlag(
    sessionData: SessionData,
    vararg getterNames: String
): String? {
    // Each getter is looked up by exact name with no parameters. A missing getter, a failing call
    // or a non-String result is skipped, and later names are tried in order.
    return getterNames.asSequence()
        .mapNotNull { getterName ->
            runCatching {
                val method = sessionData.javaClass.methods.firstOrNull { candidate ->
                    candidate.parameterCount == 0 && candidate.name == getterName
                }
                method?.invoke(sessionData) as? String
            }.getOrNull()
        }
        .map { value -> value.trim() }
        .firstOrNull { value -> value.isNotBlank() }
}

// Reads the first value of the named no-arg getters that can be interpreted as a boolean.
private fun roomSessionReadBooleanFlag(
    sessionData: SessionData,
    vararg getterNames: String
): Boolean? {
    return getterNames.asSequence()
        .mapNotNull { getterName ->
            runCatching {
                val method = sessionData.javaClass.methods.firstOrNull { candidate ->
                    candidate.parameterCount == 0 && candidate.name == getterName
                }
                // Any value type is passed on here; values that cannot be read as a boolean are
                // dropped below, so the first readable one wins.
                method?.invoke(sessionData)
            }.getOrNull()
        }
        .mapNotNull { rawValue ->
            when (rawValue) {
                is Boolean -> rawValue
                is Number -> rawValue.toInt() != 0
                is String -> {
                    // Besides the usual words, "ghost" and "visible" are accepted so a
                    // presence-mode string can also answer a boolean getter.
                    when (rawValue.trim().lowercase()) {
                        "ghost", "true", "1", "yes" -> true
                        "visible", "false", "0", "no" -> false
                        else -> null
                    }
                }
                else -> null
            }
        }
        .firstOrNull()
}

private fun roomSessionPresenceMode(sessionData: SessionData): String {
    // An explicit presence mode wins over the boolean getters, but only if it is "ghost" or
    // "visible" in any case; other text falls through.
    roomSessionReadStringFlag(sessionData, "getPresenceMode")
        ?.lowercase()
        ?.takeIf { value -> value == "ghost" || value == "visible" }
        ?.let { value -> return value }

    if (roomSessionReadBooleanFlag(sessionData, "getGhost", "isGhost") == true) {
        return "ghost"
    }

    // With no readable flag, or a false one, the mode is "visible".
    return "visible"
}

fun roomBindingIsGhostMode(binding: RoomBinding?): Boolean {
    // A null binding or null sessionData counts as not ghost.
    return binding?.sessionData?.let { data -> roomSessionPresenceMode(data) == "ghost" } == true
}

fun roomSyncVideoState(
    baseState: RoomVideoUiState,
    roomUsers: List<RoomUiUser>,
    localUsername: String
): RoomVideoUiState {
    val normalizedLocalUsername = localUsername.trim().takeIf { it.isNotBlank() }
    // A remote name equal to the local name is dropped so the local user is never shown as their
    // own remote.
    val existingRemoteUsername = baseState.remoteUsername
        ?.trim()
        ?.takeUnless { existingRemote ->
            normalizedLocalUsername?.equals(existingRemote, ignoreCase = true) == true
        }

    // The bridge runs before participants are built so the seed list sees a local name and a
    // remote name that is never the local user.
    val bridgedState = baseState.withLegacyRemoteBridge(
        localUsername = normalizedLocalUsername,
        remoteUsername = existingRemoteUsername,
        remoteConnected = baseState.remoteConnected
    )

    val participantSeeds = buildSyncedRoomVideoParticipants(
        baseState = bridgedState,
        roomUsers = roomUsers,
        localUsername = normalizedLocalUsername.orEmpty()
    )
    // If no participant is flagged active, the earlier activeSpeakerUsername is kept even if it no
    // longer matches anyone.
    val syncedActiveSpeaker = participantSeeds.firstOrNull { it.isActiveSpeaker }?.username
        ?: bridgedState.activeSpeakerUsername

    val synced = bridgedState.withParticipants(
        participants = participantSeeds,
        activeSpeakerUsername = syncedActiveSpeaker
    )

    // The check is repeated after withParticipants because that call may set remoteUsername again.
    val syncedRemoteUsername = synced.remoteUsername
        ?.trim()
        ?.takeUnless { remote ->
            normalizedLocalUsername?.equals(remote, ignoreCase = true) == true
        }

    // Connected is only reported when a remote name is present, so a blank or dropped remote also
    // clears the flag.
    val syncedRemoteConnected = synced.remoteConnected && !syncedRemoteUsername.isNullOrBlank()

    return synced.copy(
        localUsername = normalizedLocalUsername,
        remoteUsername = syncedRemoteUsername,
        remoteConnected = syncedRemoteConnected
    )
}

private fun buildSyncedRoomVideoParticipants(
    baseState: RoomVideoUiState,
    roomUsers: List<RoomUiUser>,
    localUsername: String
): List<VideoParticipantUi> {
    val normalizedLocalUsername = localUsername.trim().takeIf { it.isNotBlank() }
    val existingByKey = LinkedHashMap<String, VideoParticipantUi>()
    baseState.participants.forEach { participant ->
        val cleanUsername = participant.username.trim()
        if (cleanUsername.isBlank()) return@forEach
        // A participant counts as local if it was already flagged local or its name matches the
        // local user case-insensitively, so a stale flag is kept rather than cleared.
        val isLocal = participant.isLocal || normalizedLocalUsername?.equals(
            cleanUsername,
            ignoreCase = true
        ) == true
        // Keys are lowercased so a later lookup by any casing of the same name finds this entry; a
        // later duplicate with other casing overwrites an earlier one.
        existingByKey[cleanUsername.lowercase()] = participant.copy(
            username = cleanUsername,
            isLocal = isLocal,
            isActiveSpeaker = false
        )
    }

    val orderedRemoteUsernames = mutableListOf<String>()

    // Remote order is room users first, then earlier participants not in the room list, then the
    // legacy remote name, each deduplicated case-insensitively. Participants that have left the
    // room therefore stay in the list.
    roomUsers.forEach { user ->
        val cleanUsername = user.username.trim()
        if (cleanUsername.isBlank()) return@forEach
        val isLocal = normalizedLocalUsername?.equals(cleanUsername, ignoreCase = true) == true
        if (isLocal) return@forEach
        if (orderedRemoteUsernames.none { it.equals(cleanUsername, ignoreCase = true) }) {
            orderedRemoteUsernames += cleanUsername
        }
    }

    existingByKey.values.forEach { participant ->
        if (participant.isLocal) return@forEach
        if (normalizedLocalUsername?.equals(participant.username, ignoreCase = true) == true) return@forEach
        if (orderedRemoteUsernames.none { it.equals(participant.username, ignoreCase = true) }) {
            orderedRemoteUsernames += participant.username
        }
    }

    val legacyRemoteUsername = baseState.remoteUsername
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.takeUnless { normalizedLocalUsername?.equals(it, ignoreCase = true) == true }

    if (legacyRemoteUsername != null &&
        orderedRemoteUsernames.none { it.equals(legacyRemoteUsername, ignoreCase = true) }
    ) {
        orderedRemoteUsernames += legacyRemoteUsername
    }

    val localExisting = existingByKey.values.firstOrNull { participant ->
        participant.isLocal || normalizedLocalUsername?.equals(participant.username, ignoreCase = true) == true
    }

    val finalParticipants = mutableListOf<VideoParticipantUi>()
    if (normalizedLocalUsername != null) {
        // The local participant is always first when a local name is known. A new one mirrors
        // localReady for all media flags, CONNECTED when ready and IDLE otherwise.
        finalParticipants += localExisting?.copy(
            username = normalizedLocalUsername,
            isLocal = true,
            isActiveSpeaker = false
        ) ?: VideoParticipantUi(
            username = normalizedLocalUsername,
            isLocal = true,
            hasVideo = baseState.localReady,
            isVideoReady = baseState.localReady,
            hasAudio = baseState.localReady,
            isAudioReady = baseState.localReady,
            connectionState = if (baseState.localReady) {
                VideoParticipantConnectionState.CONNECTED
            } else {
                VideoParticipantConnectionState.IDLE
            }
        )
    }

    orderedRemoteUsernames.forEach { remoteUsername ->
        val existingParticipant = existingByKey[remoteUsername.lowercase()]
        val isLegacyRemote = legacyRemoteUsername?.equals(remoteUsername, ignoreCase = true) == true

        finalParticipants += when {
            // An existing entry keeps its media and connection fields; only the name is replaced
            // by the casing from this pass.
            existingParticipant != null -> existingParticipant.copy(
                username = remoteUsername,
                isLocal = false,
                isActiveSpeaker = false
            )

            // The legacy remote is seeded from remoteConnected, so before it connects it shows
            // CONNECTING rather than IDLE.
            isLegacyRemote -> VideoParticipantUi(
                username = remoteUsername,
                isLocal = false,
                hasVideo = baseState.remoteConnected,
                isVideoReady = baseState.remoteConnected,
                hasAudio = baseState.remoteConnected,
                isAudioReady = baseState.remoteConnected,
                isMutedLocally = baseState.isRemoteMutedLocally(remoteUsername),
                connectionState = if (baseState.remoteConnected) {
                    VideoParticipantConnectionState.CONNECTED
                } else {
                    VideoParticipantConnectionState.CONNECTING
                }
            )

            else -> VideoParticipantUi(
                username = remoteUsername,
                isLocal = false,
                isMutedLocally = baseState.isRemoteMutedLocally(remoteUsername),
                connectionState = VideoParticipantConnectionState.IDLE
            )
        }
    }

    // The current active speaker is kept only while it is still a remote participant; the local
    // user is never chosen as speaker.
    val resolvedActiveSpeaker = run {
        val currentActive = baseState.activeSpeakerUsername
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.takeUnless { active ->
                normalizedLocalUsername?.equals(active, ignoreCase = true) == true
            }

        val availableRemoteParticipants = finalParticipants.filter { participant ->
            !participant.isLocal
        }

        when {
            currentActive != null && availableRemoteParticipants.any { participant ->
                participant.username.equals(currentActive, ignoreCase = true)
            } -> currentActive

            else -> {
                // Prefer a connected participant with video, then any connected one, then any with video.
                availableRemoteParticipants.firstOrNull { participant ->
                    participant.connectionState == VideoParticipantConnectionState.CONNECTED &&
                        (participant.hasVideo || participant.isVideoReady)
                }?.username
                    ?: availableRemoteParticipants.firstOrNull { participant ->
                        participant.connectionState == VideoParticipantConnectionState.CONNECTED
                    }?.username
                    ?: availableRemoteParticipants.firstOrNull { participant ->
                        participant.hasVideo || participant.isVideoReady
                    }?.username
                    ?: availableRemoteParticipants.firstOrNull()?.username
            }
        }
    }

    // At most one participant is flagged active. With no remote participants every flag is false.
    return finalParticipants.map { participant ->
        participant.copy(
            isActiveSpeaker = !participant.isLocal &&
                resolvedActiveSpeaker?.equals(participant.username, ignoreCase = true) == true
        )
    }
}

fun roomApiWorldCode(world: World?): String {
    // Every world except EN, null included, maps to "nl".
    return if (world == World.EN) "en" else "nl"
}

fun roomDisplayName(world: World?, nameNl: String?, nameEn: String?): String? {
    // Null or any non-EN world returns the Dutch name. Neither name falls back to the other when
    // it is null.
    return if (roomApiWorldCode(world) == "nl") nameNl else nameEn
}

fun roomTr(world: World?, nl: String?, en: String?): String? {
    return if (world == World.EN) en else nl
}

fun roomServerMessageToFatalKind(message: String?): FatalRoomExitKind? {
    // Matching is case-insensitive and by substring, and the checks run in order. A message
    // holding both ban and session words is reported as BAN.
    val normalized = message?.trim()?.lowercase().orEmpty()
    if (normalized.isBlank()) return null

    if (
        normalized.contains("banned") ||
        normalized.contains("blocked") ||
        normalized.contains("geblokkeerd") ||
        normalized.contains("verbannen") ||
        normalized.contains("geschorst") ||
        normalized.contains("suspended") ||
        normalized == "ban" ||
        normalized.startsWith("ban ") ||
        normalized.contains(" ban ")
    ) {
        return FatalRoomExitKind.BAN
    }

    if (
        normalized.contains("duplicate login") ||
        normalized.contains("already online") ||
        normalized.contains("al online")
    ) {
        return FatalRoomExitKind.DUPLICATE_LOGIN
    }

    if (
        normalized.contains("session replaced") ||
        normalized.contains("sessie vervangen") ||
        normalized.contains("already active") ||
        normalized.contains("al actief") ||
        normalized.contains("other device") ||
        normalized.contains("ander apparaat") ||
        normalized.contains("another browser") ||
        normalized.contains("andere browser") ||
        normalized.contains("invalid token") ||
        normalized.contains("ongeldig token") ||
        normalized.contains("token ongeldig") ||
        normalized.contains("session expired") ||
        normalized.contains("sessie verlopen") ||
        normalized.contains("not logged in") ||
        normalized.contains("niet ingelogd") ||
        normalized.contains("unauthorized") ||
        normalized.contains("forbidden") ||
        normalized.contains("401") ||
        normalized.contains("403") ||
        normalized.contains("geen sessietoken") ||
        normalized.contains("geen session token")
    ) {
        return FatalRoomExitKind.SESSION_REPLACED
    }

    // Unrecognised or blank messages are not fatal.
    return null
}

fun roomFatalNeedsAuthReset(kind: FatalRoomExitKind?): Boolean {
    // Every fatal kind listed here requires an auth reset; null and any other kind do not.
    return when (kind) {
        FatalRoomExitKind.BAN,
        FatalRoomExitKind.DUPLICATE_LOGIN,
        FatalRoomExitKind.SESSION_REPLACED -> true
        else -> false
    }
}

// Keeps only the most recent 150 messages.
fun roomAppendRoomMessage(
    current: List<RoomUiMessage>,
    incoming: RoomUiMessage
): List<RoomUiMessage> {
    val next = current + incoming
    // For example, 150 existing plus 1 incoming gives 151, and the oldest is dropped to keep 150.
    // A new list is returned each time and the input is not changed.
    return if (next.size > 150) next.takeLast(150) else next
}
