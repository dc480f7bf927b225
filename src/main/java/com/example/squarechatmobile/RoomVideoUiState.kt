/*
 * Holds the video room screen state as one immutable value, where every change returns a new copy
 * built with copy(). The participant-derived views (remote list, chosen participant, counts,
 * per-user checks) are recomputed on each read from a list passed through normalizeParticipants.
 * withParticipants rebuilds the list and derives the legacy single-remote fields from it.
 * withLegacyRemoteBridge writes those legacy fields directly and then defers to withParticipants
 * whenever a list exists. Username comparisons ignore case throughout.
 */
package com.example.squarechatmobile

data class RoomVideoUiState(
    val localReady: Boolean = false,
    val participants: List<VideoParticipantUi> = emptyList(),
    val activeSpeakerUsername: String? = null,
    val localUsername: String? = null,
    val remoteUsername: String? = null,
    val remoteConnected: Boolean = false,
    val errorMessage: String? = null,
    val localMicEnabled: Boolean = true,
    val speakerEnabled: Boolean = true,
    val mutedRemoteUsernames: Set<String> = emptySet(),
) {
    val localMicMuted: Boolean
        get() = !localMicEnabled

    val speakerMuted: Boolean
        get() = !speakerEnabled

    /**
     * Nothing is cached, so each read of remoteParticipants, activeParticipant or the counters
     * runs normalizeParticipants again over the whole list.
     */
    private val normalizedParticipants: List<VideoParticipantUi>
        get() = normalizeParticipants(
            participants = participants,
            fallbackLocalUsername = localUsername.cleanUsername(),
            mutedRemoteUsernames = normalizedMutedRemoteUsernames,
        )

    /**
     * Names are lowercased so isRemoteMutedLocally can use a plain contains check, and names that
     * cleanUsername rejects are dropped; for example {"Bob"} becomes {"bob"}.
     */
    private val normalizedMutedRemoteUsernames: Set<String>
        get() = mutedRemoteUsernames
            .mapNotNull { it.cleanUsername()?.lowercase() }
            .toSet()

    // Remote участники: не локальные, с непустым username,
    // не совпадающим (без учёта регистра) с локальным username
    val remoteParticipants: List<VideoParticipantUi>
        get() {
            val local = localUsername.cleanUsername()

            return normalizedParticipants.filter { participant ->
                !participant.isLocal &&
                    participant.username.cleanUsername() != null &&
                    (local == null || !participant.username.equals(local, ignoreCase = true))
            }
        }

    val activeParticipant: VideoParticipantUi?
        get() {
            val activeSpeaker = activeSpeakerUsername.cleanUsername()

            // Each fallback runs only when the previous one finds nothing, so the result is null
            // only when there are no remote participants. For example, with no active speaker and
            // remotes [A disconnected with video, B connected without video], step two fails
            // because A is not connected, and step three picks B.
            return remoteParticipants.firstOrNull { participant ->
                activeSpeaker != null && participant.username.equals(activeSpeaker, ignoreCase = true)
            } ?: remoteParticipants.firstOrNull { participant ->
                participant.connectionState == VideoParticipantConnectionState.CONNECTED &&
                    (participant.hasVideo || participant.isVideoReady)
            } ?: remoteParticipants.firstOrNull { participant ->
                participant.connectionState == VideoParticipantConnectionState.CONNECTED
            } ?: remoteParticipants.firstOrNull { participant ->
                participant.hasVideo || participant.isVideoReady
            } ?: remoteParticipants.firstOrNull()
        }

    val connectedRemoteCount: Int
        get() = remoteParticipants.count { participant ->
            participant.connectionState == VideoParticipantConnectionState.CONNECTED
        }

    val hasAnyRemoteVideo: Boolean
        get() = remoteParticipants.any { participant ->
            participant.hasVideo || participant.isVideoReady
        }

    fun hasKnownRemote(username: String?): Boolean {
        val cleaned = username.cleanUsername() ?: return false
        return remoteParticipants.any { participant ->
            participant.username.equals(cleaned, ignoreCase = true)
        }
    }

    /**
     * A user counts as muted through either source: the lowercased stored set or an isMutedLocally
     * flag on a matching remote participant.
     */
    fun isRemoteMutedLocally(username: String?): Boolean {
        val cleaned = username.cleanUsername() ?: return false
        val lowercase = cleaned.lowercase()
        if (normalizedMutedRemoteUsernames.contains(lowercase)) {
            return true
        }

        return remoteParticipants.any { participant ->
            participant.username.equals(cleaned, ignoreCase = true) && participant.isMutedLocally
        }
    }

    /**
     * Any one of the five signals is enough, which is the same test withParticipants uses to set
     * remoteConnected.
     */
    fun hasLiveRemote(username: String?): Boolean {
        val cleaned = username.cleanUsername() ?: return false
        return remoteParticipants.any { participant ->
            participant.username.equals(cleaned, ignoreCase = true) &&
                (
                    participant.connectionState == VideoParticipantConnectionState.CONNECTED ||
                        participant.hasVideo ||
                        participant.isVideoReady ||
                        participant.isAudioReady ||
                        participant.isRendererBound
                    )
        }
    }

    // Переносит legacy-поля local/remote в состояние и,
    // если участники уже есть, пересчитывает их
    fun withLegacyRemoteBridge(
        localUsername: String? = this.localUsername,
        remoteUsername: String? = this.remoteUsername,
        remoteConnected: Boolean = this.remoteConnected,
    ): RoomVideoUiState {
        // A remote name equal to the local one ignoring case becomes null; for example, local
        // "Ann" with remote "ann" leaves no remote.
        val cleanedLocal = localUsername.cleanUsername()
        val cleanedRemote = remoteUsername
            .cleanUsername()
            ?.takeUnless { cleanedLocal != null && it.equals(cleanedLocal, ignoreCase = true) }

        return copy(
            localUsername = cleanedLocal,
            remoteUsername = cleanedRemote,
            remoteConnected = remoteConnected,
        ).let { next ->
            if (participants.isEmpty()) {
                next
            } else {
                next.withParticipants(
                    participants = participants,
                    activeSpeakerUsername = activeSpeakerUsername,
                )
            }
        }
    }

    fun withParticipants(
        participants: List<VideoParticipantUi>,
        activeSpeakerUsername: String? = this.activeSpeakerUsername,
    ): RoomVideoUiState {
        val local = localUsername.cleanUsername()
        val normalizedParticipants = normalizeParticipants(
            participants = participants,
            fallbackLocalUsername = local,
            mutedRemoteUsernames = normalizedMutedRemoteUsernames,
        )
        // The name of a participant flagged isLocal wins over the stored localUsername.
        val normalizedLocal = normalizedParticipants
            .firstOrNull { it.isLocal }
            ?.username
            ?: local

        val remoteCandidates = normalizedParticipants.filterNot { it.isLocal }
        val remoteUsernames = remoteCandidates.mapNotNull { it.username }.toSet()
        // The requested speaker is kept only if it names a non-local participant. Otherwise the
        // choice passes to pickPrimaryRemote.
        val preferredActive = activeSpeakerUsername.cleanUsername()
            ?.takeIf { username -> remoteUsernames.any { it.equals(username, ignoreCase = true) } }
            ?: pickPrimaryRemote(remoteCandidates)?.username

        // Every non-local participant whose name matches the chosen speaker is flagged, and all
        // others are cleared, including local ones.
        val preparedParticipants = normalizedParticipants.map { participant ->
            participant.copy(
                isActiveSpeaker = !participant.isLocal &&
                    preferredActive != null &&
                    participant.username.equals(preferredActive, ignoreCase = true),
            )
        }

        // Runs on the list that already carries the new isActiveSpeaker flags, and its username
        // becomes the legacy remoteUsername.
        val activeRemote = pickPrimaryRemote(
            preparedParticipants.filterNot { it.isLocal },
        )
        val remoteConnected = activeRemote?.let { remote ->
            remote.connectionState == VideoParticipantConnectionState.CONNECTED ||
                remote.hasVideo ||
                remote.isVideoReady ||
                remote.isAudioReady ||
                remote.isRendererBound
        } ?: false
        // Replaces the stored set, so an earlier entry survives only if that participant is still
        // flagged after normalization. Names keep their original case here, since the
        // normalizedMutedRemoteUsernames getter lowercases them on read.
        val mutedRemoteUsernames = preparedParticipants
            .filterNot { it.isLocal }
            .filter { it.isMutedLocally }
            .map { it.username }
            .toSet()

        return copy(
            participants = preparedParticipants,
            activeSpeakerUsername = preferredActive,
            localUsername = normalizedLocal,
            remoteUsername = activeRemote?.username,
            remoteConnected = remoteConnected,
            mutedRemoteUsernames = mutedRemoteUsernames,
        )
    }
}
