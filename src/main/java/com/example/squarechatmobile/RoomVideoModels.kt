/*
 * Cleans a raw video participant list and picks which remote to feature. normalizeParticipants
 * trims names and drops blank ones. It marks the local user and muted remotes, then folds
 * case-insensitive duplicates through mergeParticipants while keeping first-seen order.
 * pickPrimaryRemote scans remotes through a fixed chain of fallbacks.
 */
package com.example.squarechatmobile

import java.util.Locale

/**
 * Returns null for null, empty or whitespace-only input, so callers can skip the entry with ?:.
 */
internal fun String?.cleanUsername(): String? {
    return this?.trim()?.takeIf { it.isNotBlank() }
}

internal fun normalizeParticipants(
    participants: List<VideoParticipantUi>,
    fallbackLocalUsername: String?,
    mutedRemoteUsernames: Set<String>
): List<VideoParticipantUi> {
    // order holds the index of the first occurrence, so later duplicates merge into it without
    // moving it.
    data class Bucket(var participant: VideoParticipantUi, var order: Int)

    val buckets = linkedMapOf<String, Bucket>()
    participants.forEachIndexed { index, rawParticipant ->
        val username = rawParticipant.username.cleanUsername() ?: return@forEachIndexed
        val isLocal = rawParticipant.isLocal ||
            (!fallbackLocalUsername.isNullOrBlank() && username.equals(fallbackLocalUsername, ignoreCase = true))

        /**
         * The set is checked with the lowercased name, so its entries must be lowercase to match.
         */
        val muted = rawParticipant.isMutedLocally || mutedRemoteUsernames.contains(username.lowercase(Locale.ROOT))

        /**
         * Active speaker is always cleared here, and merging keeps the first copy's false value,
         * so this function's output never marks a speaker.
         */
        val normalized = rawParticipant.copy(
            username = username,
            isLocal = isLocal,
            isActiveSpeaker = false,
            isMutedLocally = muted
        )

        /**
         * Example: "Ann" at index 0 and " ann " at index 3 share the key "ann" and become one
         * entry at order 0.
         */
        val key = username.lowercase(Locale.ROOT)
        val bucket = buckets[key]
        if (bucket == null) {
            buckets[key] = Bucket(normalized, index)
        } else {
            bucket.participant = mergeParticipants(bucket.participant, normalized)
        }
    }

    return buckets.values
        .sortedBy { it.order }
        .map { it.participant }
}

private fun mergeParticipants(
    first: VideoParticipantUi,
    second: VideoParticipantUi
): VideoParticipantUi {
    // Booleans combine with OR, so a capability reported by either copy survives. The username and
    // a non-null placeholder come from the later copy.
    return first.copy(
        username = second.username,
        isLocal = first.isLocal || second.isLocal,
        hasVideo = first.hasVideo || second.hasVideo,
        isVideoReady = first.isVideoReady || second.isVideoReady,
        isAudioReady = first.isAudioReady || second.isAudioReady,
        isRendererBound = first.isRendererBound || second.isRendererBound,
        isMutedLocally = first.isMutedLocally || second.isMutedLocally,
        connectionState = when {
            // Takes the stronger state of the two, in the order CONNECTED, CONNECTING, FAILED,
            // DISCONNECTED, and otherwise IDLE.
            first.connectionState == VideoParticipantConnectionState.CONNECTED ||
                second.connectionState == VideoParticipantConnectionState.CONNECTED -> VideoParticipantConnectionState.CONNECTED
            first.connectionState == VideoParticipantConnectionState.CONNECTING ||
                second.connectionState == VideoParticipantConnectionState.CONNECTING -> VideoParticipantConnectionState.CONNECTING
            first.connectionState == VideoParticipantConnectionState.FAILED ||
                second.connectionState == VideoParticipantConnectionState.FAILED -> VideoParticipantConnectionState.FAILED
            first.connectionState == VideoParticipantConnectionState.DISCONNECTED ||
                second.connectionState == VideoParticipantConnectionState.DISCONNECTED -> VideoParticipantConnectionState.DISCONNECTED
            else -> VideoParticipantConnectionState.IDLE
        },
        placeholderText = second.placeholderText ?: first.placeholderText
    )
}

/**
 * Returns the first remote passing each filter in turn: an active speaker with video, connected
 * with video, connected, any with video, an active speaker, then any remote. Returns null only for
 * an empty list.
 */
internal fun pickPrimaryRemote(remotes: List<VideoParticipantUi>): VideoParticipantUi? {
    return remotes.firstOrNull { it.isActiveSpeaker && (it.hasVideo || it.isVideoReady) }
        ?: remotes.firstOrNull {
            it.connectionState == VideoParticipantConnectionState.CONNECTED && (it.hasVideo || it.isVideoReady)
        }
        ?: remotes.firstOrNull {
            it.connectionState == VideoParticipantConnectionState.CONNECTED
        }
        ?: remotes.firstOrNull { it.hasVideo || it.isVideoReady }
        ?: remotes.firstOrNull { it.isActiveSpeaker }
        ?: remotes.firstOrNull()
}
