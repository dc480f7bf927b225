/*
 * Runs one chat room session for a screen. Binding a room tears down the previous session,
 * connects the socket client, authenticates and joins, and then starts the WebRTC video flow once
 * the join succeeds. Socket and WebRTC callbacks all write into one RoomSessionUiState held in a
 * StateFlow, while navigation and toast requests go out once each through a SharedFlow of
 * RoomUiEvent. Most steps check the same gates from that state before acting: joinedRoom,
 * fatalRoomMessage, cameraMicGranted and the video state's localReady, plus the ghost presence
 * mode read from SessionData. Top-level helpers merge the user list into video participants, pick
 * an active speaker, sort server errors into exit kinds, choose NL or EN text and cap the chat
 * history.
 */
package com.example.squarechatmobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.squarechatmobile.data.FatalRoomExit
import com.example.squarechatmobile.data.FatalRoomExitKind
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SessionStore
import com.example.squarechatmobile.data.SquareChatSocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer

/**
 * Holds the socket client and the WebRTC controller for the whole lifetime of the ViewModel. A new
 * binding reuses both objects but releases and reconnects them, and onCleared finally releases
 * them and cancels appScope.
 */
class RoomSessionViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A private scope on Main.immediate, so launched work starts inline when the caller is already
     * on the main thread. SupervisorJob keeps one failed child, such as an offer retry loop, from
     * cancelling the others. It is cancelled only in onCleared.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val socketClient = SquareChatSocketClient()
    private val webRtcController = SquareChatWebRtcController(application.applicationContext)

    internal val sessionStore = SessionStore(application.applicationContext)

    private val _uiState = MutableStateFlow(RoomSessionUiState())
    val uiState: StateFlow<RoomSessionUiState> = _uiState.asStateFlow()

    /**
     * A buffer of 16 holds events for a slow collector; when it is full, tryEmit returns false and
     * the event is dropped. With no collector at all an event is dropped, as there is no replay.
     */
    internal val _events = MutableSharedFlow<RoomUiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<RoomUiEvent> = _events.asSharedFlow()

    /**
     * The room currently bound. It is null before the first bindRoom and after leaveRoomByUser,
     * and most public entry points return early while it is null.
     */
    internal var binding: RoomBinding? = null
    /**
     * Key of the binding whose session was last fully started. bindRoom compares it with the new
     * binding's key to choose between a light refresh and a full teardown and reconnect.
     */
    internal var activeBindingKey: String? = null
    /**
     * Set true just before socketClient.connect, and false after every disconnect and on each new
     * binding.
     */
    internal var connectStarted = false
    /**
     * Guards requireAuthReset against running twice. While it is set, maybeStartVideoFlow does
     * nothing and handleConnectionStateChanged only records the socket flag. Only bindRoom with a
     * new key and leaveRoomByUser clear it.
     */
    private var authResetInProgress = false
    /**
     * The single pending delayed RequireAuth or LeaveRoom emission. Each new schedule cancels the
     * previous job, so only the most recently requested navigation fires.
     */
    private var fatalNavigationJob: Job? = null
    /**
     * Re-entry guard. If webRtcController.onPeerLeft leads back into maybeReleaseMissingRemotePeer
     * during a release, for example through the onVideoStateChanged callback, the nested call
     * returns at once instead of releasing the same peers again.
     */
    private var missingPeerReleaseInProgress = false
    /**
     * Offer retry jobs keyed by the lowercased username. At most one retry loop runs per peer,
     * whatever case the name arrives in.
     */
    private val pendingOfferFallbackJobs = mutableMapOf<String, Job>()

    /**
     * Called each time the screen binds a room. When the key matches the active one, only the
     * names, the permission message and the audio flags are refreshed and video is nudged. A
     * different key fully releases the old session, resets the state to Connecting and opens a new
     * socket connection.
     */
    fun bindRoom(
        world: World,
        sessionData: SessionData,
        roomId: String,
        roomNameNl: String,
        roomNameEn: String,
        cameraMicGranted: Boolean
    ) {
        val nextBinding = RoomBinding(
            world = world,
            sessionData = sessionData,
            roomId = roomId,
            roomNameNl = roomNameNl,
            roomNameEn = roomNameEn
        )
        // Compared with the key of the last fully started binding, before binding is overwritten
        // with the new one.
        val isSameBinding = activeBindingKey == nextBinding.bindingKey
        binding = nextBinding
        // The local username is pushed to the controller before any teardown. stopSession below
        // clears it on a new binding, so it is pushed again after that teardown.
        webRtcController.setLocalUsername(sessionData.username?.trim())

        // The ghost-mode message takes priority over the permission message, so an observer who
        // has no camera permission still sees the ghost text.
        val ghostMode = roomBindingIsGhostMode(nextBinding)
        // This first update keeps users, messages and connection flags. On the same-binding path
        // it is the only state change, so the session keeps running and only shows the new names
        // and error text.
        updateState { current ->
            val base = current.roomVideoState.copy(
                errorMessage = when {
                    ghostMode -> roomTr(
                        world,
                        "Ghost-mod observe-modus: camera, microfoon en chat blijven uit.",
                        "Ghost observe mode: camera, microphone and chat stay off."
                    )
                    cameraMicGranted -> null
                    else -> roomTr(
                        world,
                        "Camera en microfoon zijn nodig voor native video.",
                        "Camera and microphone are required for native video."
                    )
                }
            )
            current.copy(
                username = sessionData.username?.trim().orEmpty(),
                roomId = roomId,
                roomNameNl = roomNameNl,
                roomNameEn = roomNameEn,
                roomDisplayName = roomDisplayName(world, roomNameNl, roomNameEn),
                roomVideoState = roomSyncVideoState(base, current.roomUsers, sessionData.username?.trim().orEmpty()),
                cameraMicGranted = cameraMicGranted
            )
        }

        // Re-applies the stored mic and speaker choices to the controller, so binding the same
        // room again keeps the user's mute settings.
        if (isSameBinding) {
            webRtcController.setLocalAudioEnabled(_uiState.value.roomVideoState.localMicEnabled)
            webRtcController.setSpeakerAudioEnabled(_uiState.value.roomVideoState.speakerEnabled)
            maybeStartVideoFlow()
            maybeReleaseMissingRemotePeer()
            return
        }

        // Cleared so that the new binding can connect and start video even if the previous room
        // ended in an auth reset.
        authResetInProgress = false
        // With resetState true this also replaces roomVideoState with a fresh default, and its
        // Left room status line is overwritten by the update below.
        stopSession(
            fullRelease = true,
            disconnectSocket = true,
            resetState = true
        )
        webRtcController.setLocalUsername(sessionData.username?.trim())

        // Set only after the teardown, so a failure inside stopSession cannot leave the new key
        // marked as running.
        activeBindingKey = nextBinding.bindingKey
        connectStarted = false
        // A pending RequireAuth or LeaveRoom from the old room must not fire into the new one.
        fatalNavigationJob?.cancel()

        // Full reset for the new room: a fresh RoomVideoUiState, empty users and messages, notices
        // and fatal fields cleared, joinBusy true with a Connecting status, and the permission
        // prompt allowed again.
        updateState { current ->
            val base = RoomVideoUiState(
                localUsername = sessionData.username?.trim().orEmpty(),
                errorMessage = when {
                    ghostMode -> roomTr(
                        world,
                        "Ghost-mod observe-modus: camera, microfoon en chat blijven uit.",
                        "Ghost observe mode: camera, microphone and chat stay off."
                    )
                    cameraMicGranted -> null
                    else -> roomTr(
                        world,
                        "Camera en microfoon zijn nodig voor native video.",
                        "Camera and microphone are required for native video."
                    )
                }
            )
            current.copy(
                username = sessionData.username?.trim().orEmpty(),
                roomId = roomId,
                roomNameNl = roomNameNl,
                roomNameEn = roomNameEn,
                roomDisplayName = roomDisplayName(world, roomNameNl, roomNameEn),
                socketConnected = false,
                statusLine = roomTr(world, "Verbinden...", "Connecting..."),
                joinBusy = true,
                joinedRoom = false,
                roomUsers = emptyList(),
                roomMessages = emptyList(),
                privateNotice = null,
                privateNoticeIsError = false,
                modNotice = null,
                modNoticeIsError = false,
                fatalRoomMessage = null,
                fatalRoomExitKind = null,
                roomVideoState = roomSyncVideoState(base, emptyList(), sessionData.username?.trim().orEmpty()),
                cameraMicGranted = cameraMicGranted,
                videoPermissionPrompted = false
            )
        }

        // Every new session starts the controller with the mic and the speaker enabled.
        webRtcController.setLocalAudioEnabled(true)
        webRtcController.setSpeakerAudioEnabled(true)
        startSocketConnectionIfPossible()
    }

    /**
     * Ignored without a binding or in ghost mode. videoPermissionPrompted is set for a grant and
     * for a denial, so maybeStartVideoFlow will not ask again after a refusal.
     */
    fun onCameraAndMicPermissionResult(granted: Boolean) {
        val currentBinding = binding ?: return
        if (roomBindingIsGhostMode(currentBinding)) return
        updateState { current ->
            current.copy(
                cameraMicGranted = granted,
                videoPermissionPrompted = true,
                roomVideoState = roomSyncVideoState(
                    when {
                        granted -> current.roomVideoState.copy(errorMessage = null)
                        else -> current.roomVideoState.copy(
                            errorMessage = roomTr(
                                currentBinding.world,
                                "Camera en microfoon zijn nodig voor native video.",
                                "Camera and microphone are required for native video."
                            )
                        )
                    },
                    current.roomUsers,
                    current.username
                )
            )
        }
        // After a grant this starts local media and peer setup. After a denial the gates inside
        // return early.
        maybeStartVideoFlow()
    }

    /**
     * Lets the screen record that it has already asked, so maybeStartVideoFlow will not emit
     * RequestCameraAndMicPermission a second time.
     */
    fun markVideoPermissionPrompted() {
        updateState { it.copy(videoPermissionPrompted = true) }
    }

    fun bindLocalRenderer(renderer: SurfaceViewRenderer) {
        webRtcController.bindLocalRenderer(renderer)
    }

    fun unbindLocalRenderer(renderer: SurfaceViewRenderer) {
        webRtcController.unbindLocalRenderer(renderer)
    }

    /**
     * slotKey names the view slot. Unbinding needs the same key together with the same renderer
     * instance.
     */
    fun bindRemoteRenderer(remoteUsername: String, slotKey: String, renderer: SurfaceViewRenderer) {
        webRtcController.bindRemoteRenderer(remoteUsername, slotKey, renderer)
    }

    fun unbindRemoteRenderer(slotKey: String, renderer: SurfaceViewRenderer) {
        webRtcController.unbindRemoteRenderer(slotKey, renderer)
    }

    /**
     * Public entry for the screen. All gates are re-checked inside maybeStartVideoFlow each time.
     */
    fun ensureVideoFlow() {
        maybeStartVideoFlow()
    }

    /**
     * Acts only after the join succeeds and while no fatal message is set. Ghost mode never
     * restarts local capture, because it has no local capture to restart. Normal mode also
     * requires camera and mic permission.
     */
    fun refreshVideoBindings(forceRestartLocalCapture: Boolean = false) {
        val state = _uiState.value
        if (!state.joinedRoom || state.fatalRoomMessage != null) return
        if (roomBindingIsGhostMode(binding)) {
            maybeStartVideoFlow()
            webRtcController.refreshRendererBindings(false)
            maybeKickstartPeerFromRoomUsers()
            maybeReleaseMissingRemotePeer()
            return
        }
        if (!state.cameraMicGranted) return
        maybeStartVideoFlow()
        webRtcController.refreshRendererBindings(forceRestartLocalCapture)
        maybeKickstartPeerFromRoomUsers()
        maybeReleaseMissingRemotePeer()
    }

    /**
     * Ghost mode always passes the orientation on and refreshes without restarting capture. Normal
     * mode does so only with permission, and then forces the local capture to restart for the new
     * orientation.
     */
    fun onVideoOrientationChanged(isLandscape: Boolean) {
        val state = _uiState.value
        if (roomBindingIsGhostMode(binding)) {
            webRtcController.onOrientationChanged(isLandscape)
            refreshVideoBindings(forceRestartLocalCapture = false)
            return
        }
        if (!state.cameraMicGranted) return
        webRtcController.onOrientationChanged(isLandscape)
        refreshVideoBindings(forceRestartLocalCapture = true)
    }

    /**
     * The new enabled value is the current muted flag: muted true means this toggle turns the mic
     * on. A ghost session has no mic, so the toggle is ignored.
     */
    fun toggleLocalMicMuted() {
        if (roomBindingIsGhostMode(binding)) return
        val nextEnabled = _uiState.value.roomVideoState.localMicMuted
        webRtcController.setLocalAudioEnabled(nextEnabled)
        syncAudioToggleState(localMicEnabled = nextEnabled)
    }

    /**
     * Same inversion as the mic toggle. It is allowed in ghost mode because an observer still
     * hears the room.
     */
    fun toggleSpeakerMuted() {
        val nextEnabled = _uiState.value.roomVideoState.speakerMuted
        webRtcController.setSpeakerAudioEnabled(nextEnabled)
        syncAudioToggleState(speakerEnabled = nextEnabled)
    }

    /**
     * Blank names and the user's own name are ignored. If isRemoteMutedLocally reports the target
     * as muted, nextEnabled is true and the name is removed from the set. Otherwise every case
     * variant is removed and the trimmed name is added once. For example, an empty set and a
     * toggle on Ann gives nextEnabled false and the set {Ann}.
     */
    fun toggleRemoteAudioMuted(remoteUsername: String) {
        val target = remoteUsername.trim()
        if (target.isBlank() || target.equals(_uiState.value.username, ignoreCase = true)) return
        val currentState = _uiState.value.roomVideoState
        val nextEnabled = currentState.isRemoteMutedLocally(target)
        val nextMuted = currentState.mutedRemoteUsernames
            .filterNot { it.equals(target, ignoreCase = true) }
            .toMutableSet()
            .apply {
                if (!nextEnabled) {
                    add(target)
                }
            }
            .toSet()
        webRtcController.setRemoteAudioEnabled(target, nextEnabled)
        syncAudioToggleState(mutedRemoteUsernames = nextMuted)
    }

    /**
     * The defaults read the current state, so a caller passes only the flag that changed. The
     * result runs through roomSyncVideoState, so the participant list is rebuilt with the new mute
     * flags.
     */
    private fun syncAudioToggleState(
        localMicEnabled: Boolean = _uiState.value.roomVideoState.localMicEnabled,
        speakerEnabled: Boolean = _uiState.value.roomVideoState.speakerEnabled,
        mutedRemoteUsernames: Set<String> = _uiState.value.roomVideoState.mutedRemoteUsernames
    ) {
        updateState { current ->
            current.copy(
                roomVideoState = roomSyncVideoState(
                    current.roomVideoState.copy(
                        localMicEnabled = localMicEnabled,
                        speakerEnabled = speakerEnabled,
                        mutedRemoteUsernames = mutedRemoteUsernames
                    ),
                    current.roomUsers,
                    current.username
                )
            )
        }
    }

    /**
     * Returns what sendChatMessage returns, meaning whether the message was handed to the socket.
     * A later failure in the callback appends a system message using the server text, or a
     * fallback text. Ghost mode only posts a notice and returns false.
     */
    fun sendRoomMessage(text: String): Boolean {
        val currentBinding = binding ?: return false
        if (roomBindingIsGhostMode(currentBinding)) {
            pushSystem(roomTr(currentBinding.world, "Ghost-mod kan niet chatten.", "Ghost mod cannot chat."))
            return false
        }
        val cleanText = text.trim()
        if (cleanText.isBlank()) return false
        return socketClient.sendChatMessage(cleanText) { ok, message ->
            if (!ok) {
                pushSystem(message ?: roomTr(currentBinding.world, "Bericht versturen mislukt.", "Failed to send message."))
            }
        }
    }

    /**
     * Clears the private notice before sending. The callback later sets a success or error text.
     * If the socket refuses the message at once, an error notice is set immediately and false is
     * returned.
     */
    fun sendPrivateMessage(targetUsername: String, text: String): Boolean {
        val currentBinding = binding ?: return false
        if (roomBindingIsGhostMode(currentBinding)) {
            updateState {
                it.copy(
                    privateNotice = roomTr(currentBinding.world, "Ghost-mod kan geen privéberichten sturen.", "Ghost mod cannot send private messages."),
                    privateNoticeIsError = true
                )
            }
            return false
        }
        val cleanTarget = targetUsername.trim()
        val cleanText = text.trim()
        if (cleanTarget.isBlank() || cleanText.isBlank()) return false
        updateState { it.copy(privateNotice = null, privateNoticeIsError = false) }
        val sent = socketClient.sendPrivateMessage(cleanTarget, cleanText) { ok, message ->
            updateState {
                it.copy(
                    privateNotice = when {
                        ok -> roomTr(currentBinding.world, "Privébericht verzonden naar $cleanTarget.", "Private message sent to $cleanTarget.")
                        message != null -> message
                        else -> roomTr(currentBinding.world, "Privébericht versturen mislukt.", "Failed to send private message.")
                    },
                    privateNoticeIsError = !ok
                )
            }
        }
        if (!sent) {
            updateState {
                it.copy(
                    privateNotice = roomTr(currentBinding.world, "Privébericht kon niet verstuurd worden.", "Private message could not be sent."),
                    privateNoticeIsError = true
                )
            }
        }
        return sent
    }

    /**
     * Same notice pattern as private messages, but on modNotice. There is no ghost-mode check, and
     * the reason is sent trimmed, so it may be empty.
     */
    fun modKickUser(targetUsername: String, reason: String) {
        val currentBinding = binding ?: return
        val cleanTarget = targetUsername.trim()
        if (cleanTarget.isBlank()) return
        updateState { it.copy(modNotice = null, modNoticeIsError = false) }
        val sent = socketClient.modKickUser(cleanTarget, currentBinding.roomId, reason.trim()) { ok, message ->
            updateState {
                it.copy(
                    modNotice = when {
                        ok -> roomTr(currentBinding.world, "$cleanTarget is uit de room verwijderd.", "$cleanTarget was removed from the room.")
                        message != null -> message
                        else -> roomTr(currentBinding.world, "Kick mislukt.", "Kick failed.")
                    },
                    modNoticeIsError = !ok
                )
            }
        }
        if (!sent) {
            updateState {
                it.copy(
                    modNotice = roomTr(currentBinding.world, "Kick kon niet verstuurd worden.", "Kick could not be sent."),
                    modNoticeIsError = true
                )
            }
        }
    }

    /**
     * minutes of zero or less counts as permanent in the success text, while the raw value is
     * passed to the socket unchanged. For example, 0 gives banned permanently and 30 gives banned
     * for 30 minutes.
     */
    fun modBanUser(targetUsername: String, minutes: Int, reason: String) {
        val currentBinding = binding ?: return
        val cleanTarget = targetUsername.trim()
        if (cleanTarget.isBlank()) return
        val permanent = minutes <= 0
        updateState { it.copy(modNotice = null, modNoticeIsError = false) }
        val sent = socketClient.modBanUser(cleanTarget, currentBinding.roomId, minutes, reason.trim()) { ok, message ->
            updateState {
                it.copy(
                    modNotice = when {
                        ok && permanent -> roomTr(currentBinding.world, "$cleanTarget is permanent verbannen.", "$cleanTarget was banned permanently.")
                        ok -> roomTr(
                            currentBinding.world,
                            "$cleanTarget is voor $minutes minuten verbannen.",
                            "$cleanTarget was banned for $minutes minutes."
                        )
                        message != null -> message
                        else -> roomTr(currentBinding.world, "Ban mislukt.", "Ban failed.")
                    },
                    modNoticeIsError = !ok
                )
            }
        }
        if (!sent) {
            updateState {
                it.copy(
                    modNotice = roomTr(currentBinding.world, "Ban kon niet verstuurd worden.", "Ban could not be sent."),
                    modNoticeIsError = true
                )
            }
        }
    }

    /**
     * Acts on the bound room's id and takes no target. The feedback goes to modNotice in the same
     * way as kick and ban.
     */
    fun modPurgeAndLockRoom() {
        val currentBinding = binding ?: return
        updateState { it.copy(modNotice = null, modNoticeIsError = false) }
        val sent = socketClient.modRoomPurgeLock(currentBinding.roomId) { ok, message ->
            updateState {
                it.copy(
                    modNotice = when {
                        ok -> roomTr(currentBinding.world, "Room is leeggemaakt en tijdelijk op slot gezet.", "Room was purged and temporarily locked.")
                        message != null -> message
                        else -> roomTr(currentBinding.world, "Room purge mislukt.", "Room purge failed.")
                    },
                    modNoticeIsError = !ok
                )
            }
        }
        if (!sent) {
            updateState {
                it.copy(
                    modNotice = roomTr(currentBinding.world, "Room purge kon niet verstuurd worden.", "Room purge could not be sent."),
                    modNoticeIsError = true
                )
            }
        }
    }

    /**
     * Sets an error notice only when the target is missing from roomUsers, compared ignoring case.
     * When the target is present, the existing notice is left as it is.
     */
    fun notifyPrivateTargetVisibility(targetUsername: String) {
        val currentBinding = binding ?: return
        val normalized = targetUsername.trim()
        if (normalized.isBlank()) return
        if (_uiState.value.roomUsers.any { it.username.equals(normalized, ignoreCase = true) }) return
        updateState {
            it.copy(
                privateNotice = roomTr(
                    currentBinding.world,
                    "$normalized is nu niet zichtbaar in de online-lijst.",
                    "$normalized is not visible in the online list right now."
                ),
                privateNoticeIsError = true
            )
        }
    }

    /**
     * The same check as notifyPrivateTargetVisibility, but it writes to modNotice.
     */
    fun notifyModTargetVisibility(targetUsername: String) {
        val currentBinding = binding ?: return
        val normalized = targetUsername.trim()
        if (normalized.isBlank()) return
        if (_uiState.value.roomUsers.any { it.username.equals(normalized, ignoreCase = true) }) return
        updateState {
            it.copy(
                modNotice = roomTr(
                    currentBinding.world,
                    "$normalized is nu niet zichtbaar in de online-lijst.",
                    "$normalized is not visible in the online list right now."
                ),
                modNoticeIsError = true
            )
        }
    }

    /**
     * Clears every binding field, so the next bindRoom, even for the same room, takes the
     * full-connect path. LeaveRoom goes out at once with tryEmit, unlike the delayed fatal path,
     * so it is dropped if no collector is present or the buffer is full.
     */
    fun leaveRoomByUser() {
        authResetInProgress = false
        fatalNavigationJob?.cancel()
        stopSession(fullRelease = true, disconnectSocket = true, resetState = true)
        binding = null
        activeBindingKey = null
        connectStarted = false
        _events.tryEmit(RoomUiEvent.LeaveRoom)
    }

    /**
     * Missing credentials lead to an auth reset with no toast and a short 250 ms delay before
     * RequireAuth. Otherwise all callbacks are registered before connect is called, so handlers
     * are in place when connection events start.
     */
    private fun startSocketConnectionIfPossible() {
        val currentBinding = binding ?: return
        val username = currentBinding.sessionData.username?.trim().orEmpty()
        val token = currentBinding.sessionData.token?.trim().orEmpty()

        if (username.isBlank() || token.isBlank()) {
            requireAuthReset(
                message = roomTr(
                    currentBinding.world,
                    "Sessie verlopen. Log opnieuw in.",
                    "Session expired. Please log in again."
                ),
                kind = FatalRoomExitKind.SESSION_REPLACED,
                showToast = false,
                delayMs = 250L
            )
            return
        }

        wireCallbacks()
        connectStarted = true
        // The world code is derived only from EN versus anything else; see roomApiWorldCode.
        socketClient.connect(
            world = roomApiWorldCode(currentBinding.world),
            onConnectionState = { connected, message ->
                handleConnectionStateChanged(connected, message)
            },
            onSystemMessage = { notice ->
                if (notice.isNotBlank()) pushSystem(notice)
            }
        )
    }

    /**
     * Registered again on every connection start. The handlers read binding and _uiState when they
     * fire, not when they are created, so they always act on the current room.
     */
    private fun wireCallbacks() {
        webRtcController.setCallbacks(
            onVideoStateChanged = { rawState ->
                updateState { current ->
                    val state = roomSyncVideoState(rawState, current.roomUsers, current.username)
                    // The controller's raw state is re-synced with the room list. A non-blank
                    // video error replaces the status line unless a fatal message already occupies
                    // it.
                    current.copy(
                        roomVideoState = state,
                        statusLine = if (!state.errorMessage.isNullOrBlank() && current.fatalRoomMessage == null) {
                            state.errorMessage
                        } else {
                            current.statusLine
                        }
                    )
                }
                val state = _uiState.value.roomVideoState
                if (state.remoteConnected) {
                    // Once a remote peer is connected, its offer retry loop is no longer needed.
                    cancelPendingOfferFallback(state.remoteUsername)
                }
                maybeReleaseMissingRemotePeer()
            },
            onSendOffer = { targetUsername, payload ->
                socketClient.sendWebRtcOffer(targetUsername, payload)
            },
            onSendAnswer = { targetUsername, payload ->
                socketClient.sendWebRtcAnswer(targetUsername, payload)
            },
            onSendIce = { targetUsername, payload ->
                socketClient.sendWebRtcIceCandidate(targetUsername, payload)
            }
        )

        // Each update replaces the whole user list. Peers no longer listed are then released, and
        // the video flow is retried, which also kickstarts peers that have just appeared.
        socketClient.setRoomCallbacks(
            onOnlineUsers = { users ->
                updateState { current ->
                    val uiUsers = users.map { user ->
                        RoomUiUser(
                            username = user.username,
                            role = user.role,
                            ghost = user.ghost,
                            gender = user.gender
                        )
                    }
                    // roomVideoState is rebuilt against the new list in the same update, so
                    // participant tiles and roomUsers never disagree in a published state.
                    current.copy(
                        roomUsers = uiUsers,
                        roomVideoState = roomSyncVideoState(current.roomVideoState, uiUsers, current.username)
                    )
                }
                maybeReleaseMissingRemotePeer()
                maybeStartVideoFlow()
            },
            onChatMessage = { incoming ->
                updateState { current ->
                    current.copy(
                        roomMessages = roomAppendRoomMessage(
                            current = current.roomMessages,
                            incoming = RoomUiMessage(
                                from = incoming.from,
                                text = incoming.text,
                                system = incoming.system,
                                isPrivate = incoming.isPrivate,
                                to = incoming.to,
                                ts = incoming.ts
                            )
                        )
                    )
                }
            }
        )

        // Offers, answers and ICE sent from the user's own name are dropped. Signalling is handled
        // only in ghost mode or with camera and mic permission. An incoming offer or answer
        // cancels that sender's retry loop because negotiation has started; ICE does not cancel
        // it.
        socketClient.setWebRtcCallbacks(
            onPeerReady = { existingPeer, shouldInitiateOffer ->
                handlePeerReady(existingPeer, shouldInitiateOffer)
            },
            onOffer = { payload ->
                val currentBinding = binding ?: return@setWebRtcCallbacks
                val own = currentBinding.sessionData.username?.trim().orEmpty()
                val ghostMode = roomBindingIsGhostMode(currentBinding)
                if (!payload.from.equals(own, ignoreCase = true) && (ghostMode || _uiState.value.cameraMicGranted)) {
                    cancelPendingOfferFallback(payload.from)
                    webRtcController.onOffer(payload)
                }
            },
            onAnswer = { payload ->
                val currentBinding = binding ?: return@setWebRtcCallbacks
                val own = currentBinding.sessionData.username?.trim().orEmpty()
                val ghostMode = roomBindingIsGhostMode(currentBinding)
                if (!payload.from.equals(own, ignoreCase = true) && (ghostMode || _uiState.value.cameraMicGranted)) {
                    cancelPendingOfferFallback(payload.from)
                    webRtcController.onAnswer(payload)
                }
            },
            onIceCandidate = { payload ->
                val currentBinding = binding ?: return@setWebRtcCallbacks
                val own = currentBinding.sessionData.username?.trim().orEmpty()
                val ghostMode = roomBindingIsGhostMode(currentBinding)
                if (!payload.from.equals(own, ignoreCase = true) && (ghostMode || _uiState.value.cameraMicGranted)) {
                    webRtcController.onIceCandidate(payload)
                }
            },
            onPeerLeft = { leftUsername ->
                cancelPendingOfferFallback(leftUsername)
                webRtcController.onPeerLeft(leftUsername)
            }
        )

        // With a fatal message set, only the busy flag is cleared. After a reconnect the room
        // shows as rejoining. Otherwise, when already joined, busy is cleared and the status says
        // active if the socket is connected. When not joined and not reconnecting, nothing
        // changes.
        socketClient.setRestoreStateCallback { restoredAfterReconnect ->
            val currentBinding = binding ?: return@setRestoreStateCallback
            val state = _uiState.value
            if (state.fatalRoomMessage != null) {
                updateState { it.copy(joinBusy = false) }
                return@setRestoreStateCallback
            }

            if (restoredAfterReconnect) {
                updateState {
                    it.copy(
                        statusLine = roomTr(
                            currentBinding.world,
                            "Verbinding hersteld. Room opnieuw verbinden...",
                            "Connection restored. Rejoining room..."
                        ),
                        joinBusy = true
                    )
                }
            } else if (state.joinedRoom) {
                updateState {
                    it.copy(
                        joinBusy = false,
                        statusLine = if (it.socketConnected) {
                            roomTr(currentBinding.world, "Verbinding actief.", "Connection active.")
                        } else {
                            it.statusLine
                        }
                    )
                }
            }
        }

        // Server-side fatal events go through the same sorting as authentication and join errors.
        socketClient.setFatalCallback { fatal ->
            handleFatalExit(fatal)
        }
    }

    /**
     * Routes socket up and down events. During an auth reset only the flag is recorded. Otherwise
     * the socket flag is updated first and the status and join flags are chosen from the session
     * phase.
     */
    private fun handleConnectionStateChanged(connected: Boolean, message: String?) {
        val currentBinding = binding ?: return

        if (authResetInProgress) {
            updateState { it.copy(socketConnected = connected) }
            return
        }
        // Snapshot taken before socketConnected changes. Only the connected branch uses it; the
        // disconnected branch reads the state again.
        val state = _uiState.value
        updateState { it.copy(socketConnected = connected) }
        // On disconnect: a fatal message stays as the status. A joined room turns busy with a
        // reconnecting text, which includes the reason when one is given. Before any join, busy is
        // cleared and the reason or Connection lost is shown.
        if (!connected) {
            val reason = message?.trim().orEmpty()
            val currentState = _uiState.value
            if (currentState.fatalRoomMessage != null) {
                updateState { it.copy(statusLine = currentState.fatalRoomMessage.orEmpty()) }
                return
            }
            if (currentState.joinedRoom) {
                updateState {
                    it.copy(
                        joinBusy = true,
                        statusLine = if (reason.isNotBlank()) {
                            roomTr(
                                currentBinding.world,
                                "Verbinding tijdelijk weg ($reason). Opnieuw verbinden...",
                                "Connection temporarily lost ($reason). Reconnecting..."
                            )
                        } else {
                            roomTr(
                                currentBinding.world,
                                "Verbinding tijdelijk weg. Opnieuw verbinden...",
                                "Connection temporarily lost. Reconnecting..."
                            )
                        }
                    )
                }
                return
            }
            updateState {
                it.copy(
                    joinBusy = false,
                    statusLine = reason.ifBlank {
                        roomTr(currentBinding.world, "Verbinding weg.", "Connection lost.")
                    }
                )
            }
            return
        }

        // On connect with no fatal message: the first connect starts authentication and the join.
        // A reconnect while busy shows the restoring text, and otherwise the status shows the
        // connection as active.
        if (state.fatalRoomMessage == null) {
            if (!state.joinedRoom) {
                startInitialJoin()
            } else if (state.joinBusy) {
                updateState {
                    it.copy(
                        statusLine = roomTr(
                            currentBinding.world,
                            "Socket verbonden. Room herstellen...",
                            "Socket connected. Restoring room..."
                        )
                    )
                }
            } else {
                updateState {
                    it.copy(
                        statusLine = roomTr(currentBinding.world, "Verbinding actief.", "Connection active.")
                    )
                }
            }
        }
    }

    /**
     * Authenticates first and calls joinRoom only inside its success callback. An audience stored
     * in the session data, trimmed and lowercased, takes priority over the one returned by
     * authenticate.
     */
    private fun startInitialJoin() {
        val currentBinding = binding ?: return
        val username = currentBinding.sessionData.username?.trim().orEmpty()
        val token = currentBinding.sessionData.token?.trim().orEmpty()
        val audience = currentBinding.sessionData.audience?.trim()?.lowercase()

        if (username.isBlank() || token.isBlank()) {
            requireAuthReset(
                message = roomTr(
                    currentBinding.world,
                    "Sessie verlopen. Log opnieuw in.",
                    "Session expired. Please log in again."
                ),
                kind = FatalRoomExitKind.SESSION_REPLACED,
                showToast = false,
                delayMs = 250L
            )
            return
        }

        updateState {
            it.copy(
                statusLine = roomTr(currentBinding.world, "Socket verbonden. Authenticeren...", "Socket connected. Authenticating..."),
                joinBusy = true,
                fatalRoomMessage = null,
                fatalRoomExitKind = null
            )
        }

        // On failure the message decides the exit kind. For example, Invalid token maps to
        // SESSION_REPLACED, which triggers an auth reset with a toast. Other kinds and unknown
        // messages show a fatal state with no navigation scheduled.
        socketClient.authenticate(username = username, token = token) { ok, _, nextAudience, message ->
            if (!ok) {
                val kind = roomServerMessageToFatalKind(message)
                val finalMessage = if (message.isNullOrBlank()) {
                    roomTr(currentBinding.world, "Authenticatie via socket mislukt.", "Socket authentication failed.")
                } else {
                    message
                }
                if (roomFatalNeedsAuthReset(kind)) {
                    requireAuthReset(finalMessage, kind, showToast = true)
                } else {
                    updateState {
                        it.copy(
                            socketConnected = false,
                            statusLine = finalMessage,
                            joinBusy = false,
                            joinedRoom = false,
                            fatalRoomMessage = finalMessage,
                            fatalRoomExitKind = kind
                        )
                    }
                }
                return@authenticate
            }

            updateState {
                it.copy(
                    statusLine = roomTr(currentBinding.world, "Room joinen...", "Joining room...")
                )
            }
            // roomName is the room id, not a display name.
            socketClient.joinRoom(
                username = username,
                token = token,
                roomName = currentBinding.roomId,
                audience = audience ?: nextAudience,
                onSuccess = { joinedRoomName, _ ->
                    updateState {
                        // A blank room name from the server falls back to the localized display
                        // name of the binding.
                        it.copy(
                            statusLine = roomTr(
                                currentBinding.world,
                                "Verbonden met room: ${joinedRoomName.ifBlank { roomDisplayName(currentBinding.world, currentBinding.roomNameNl, currentBinding.roomNameEn) }}",
                                "Connected to room: ${joinedRoomName.ifBlank { roomDisplayName(currentBinding.world, currentBinding.roomNameNl, currentBinding.roomNameEn) }}"
                            ),
                            joinBusy = false,
                            joinedRoom = true,
                            fatalRoomMessage = null,
                            fatalRoomExitKind = null
                        )
                    }
                    maybeStartVideoFlow()
                },
                onError = { errorMessage ->
                    val kind = roomServerMessageToFatalKind(errorMessage)
                    if (roomFatalNeedsAuthReset(kind)) {
                        // As with authentication, kinds that need an auth reset leave the room.
                        // Other errors become a fatal state plus a toast, but unlike
                        // handleFatalExit they schedule no LeaveRoom.
                        requireAuthReset(errorMessage, kind, showToast = true)
                    } else {
                        updateState {
                            it.copy(
                                statusLine = errorMessage,
                                joinBusy = false,
                                joinedRoom = false,
                                fatalRoomMessage = errorMessage,
                                fatalRoomExitKind = kind
                            )
                        }
                        _events.tryEmit(RoomUiEvent.ToastMessage(errorMessage))
                    }
                }
            )
        }
    }

    /**
     * Called from many places and re-checks every gate on each call. Ghost mode joins the video
     * room with a null username as an observer. Otherwise it asks for permission once, starts
     * local media if it is not ready, then joins with the user's own name, signals ready and
     * kickstarts peers.
     */
    private fun maybeStartVideoFlow() {
        if (authResetInProgress) return
        val currentBinding = binding ?: return
        val state = _uiState.value
        val ghostMode = roomBindingIsGhostMode(currentBinding)
        if (!state.joinedRoom || state.fatalRoomMessage != null) return

        if (ghostMode) {
            webRtcController.setObserveOnly(true)
            socketClient.joinVideoRoom(null)
            maybeKickstartPeerFromRoomUsers()
            return
        }

        webRtcController.setObserveOnly(false)
        if (!state.cameraMicGranted) {
            // The request is emitted only once per session, because videoPermissionPrompted is set
            // before emitting.
            if (!state.videoPermissionPrompted) {
                updateState { it.copy(videoPermissionPrompted = true) }
                _events.tryEmit(RoomUiEvent.RequestCameraAndMicPermission)
            }
            return
        }

        // If starting media fails, a generic error is set only when the controller has not already
        // reported one, so a more specific message is kept.
        if (!state.roomVideoState.localReady) {
            val started = webRtcController.startLocalMedia()
            if (!started) {
                if (state.roomVideoState.errorMessage.isNullOrBlank()) {
                    updateState {
                        it.copy(
                            roomVideoState = roomSyncVideoState(
                                it.roomVideoState.copy(
                                    errorMessage = roomTr(
                                        currentBinding.world,
                                        "Native video starten mislukt.",
                                        "Starting native video failed."
                                    )
                                ),
                                it.roomUsers,
                                it.username
                            )
                        )
                    }
                }
                return
            }
        }

        // Announced only after local media is ready, so peers that answer the ready signal meet a
        // running local stream.
        socketClient.joinVideoRoom(currentBinding.sessionData.username?.trim())
        socketClient.sendWebRtcReady()
        maybeKickstartPeerFromRoomUsers()
    }

    /**
     * Calls handlePeerReady without an offer for each other user, so this path never initiates an
     * offer and it cancels existing retry loops for those peers. For example, with users carol,
     * Bob, alice and me, and Bob as the current remote, the order is Bob, alice, carol.
     */
    private fun maybeKickstartPeerFromRoomUsers() {
        val currentBinding = binding ?: return
        val state = _uiState.value
        val ghostMode = roomBindingIsGhostMode(currentBinding)
        if (!state.joinedRoom || state.fatalRoomMessage != null) return
        if (!ghostMode && (!state.cameraMicGranted || !state.roomVideoState.localReady)) return

        val own = currentBinding.sessionData.username?.trim().orEmpty()
        if (own.isBlank()) return

        val participants = state.roomUsers
            .asSequence()
            .map { it.username.trim() }
            .filter { it.isNotBlank() && !it.equals(own, ignoreCase = true) }
            .distinctBy { it.lowercase() }
            .toList()
        if (participants.isEmpty()) return

        // The current remote peer goes first, the rest follow in name order.
        val ordered = buildList {
            val remotePeer = state.roomVideoState.remoteUsername?.trim().orEmpty()
            if (remotePeer.isNotBlank() && participants.any { it.equals(remotePeer, ignoreCase = true) }) {
                add(remotePeer)
            }
            // Here none checks the list being built, so the current remote peer added above is not
            // added a second time.
            for (peer in participants.sortedBy { it.lowercase() }) {
                if (none { it.equals(peer, ignoreCase = true) }) {
                    add(peer)
                }
            }
        }
        for (peer in ordered) {
            handlePeerReady(peer, false)
        }
    }

    /**
     * Skips blank names, the user's own name, users not in the room list and any state without a
     * join or with a fatal message. A peer that is already live only has its retry loop cancelled.
     */
    private fun handlePeerReady(peerUsername: String, shouldCreateOffer: Boolean) {
        val currentBinding = binding ?: return
        val target = peerUsername.trim()
        val own = currentBinding.sessionData.username?.trim().orEmpty()
        val state = _uiState.value
        if (target.isBlank() || target.equals(own, ignoreCase = true)) return
        val ghostMode = roomBindingIsGhostMode(currentBinding)
        if (!ghostMode && !state.cameraMicGranted) return
        if (!state.joinedRoom || state.fatalRoomMessage != null) return
        // Peers announced before the user list lists them are skipped here. They are picked up
        // later, without an offer, when onOnlineUsers triggers the kickstart.
        if (state.roomUsers.none { it.username.equals(target, ignoreCase = true) }) return
        if (state.roomVideoState.hasLiveRemote(target)) {
            cancelPendingOfferFallback(target)
            return
        }

        // Ghost mode always passes true to the controller and never schedules a retry loop.
        if (ghostMode) {
            webRtcController.onPeerReady(target, true)
            return
        }

        webRtcController.onPeerReady(target, shouldCreateOffer)
        if (shouldCreateOffer) {
            scheduleOfferFallback(target)
        } else {
            cancelPendingOfferFallback(target)
        }
    }

    // Retries the offer while the peer has no live connection; later retries reset the peer first.
    private fun scheduleOfferFallback(peerUsername: String) {
        val target = peerUsername.trim()
        if (target.isBlank()) return
        // Replaces any running loop for this peer, so a new ready event restarts the schedule from
        // the beginning.
        cancelPendingOfferFallback(target)
        pendingOfferFallbackJobs[target.lowercase()] = appScope.launch {
            // Checks run about 1.5 s, 3.3 s and 5.6 s after scheduling; the 120 ms pauses shift
            // the last one. The first check only sends the offer again, and the next two drop the
            // peer and offer again, so the loop makes at most three extra attempts.
            val retryDelays = listOf(1500L, 1800L, 2200L)
            var nudgesSent = 0
            for (delayMs in retryDelays) {
                delay(delayMs)
                // Any check stops the loop once the binding is gone, for example after
                // leaveRoomByUser.
                val currentBinding = binding ?: return@launch
                val state = _uiState.value
                val own = currentBinding.sessionData.username?.trim().orEmpty()
                val ghostMode = roomBindingIsGhostMode(currentBinding)
                val participantExists = state.roomUsers.any { it.username.equals(target, ignoreCase = true) }
                val hasLiveRemote = state.roomVideoState.hasLiveRemote(target)
                // Retries only while the same conditions hold that allowed the first offer, and
                // only while the peer is still listed but has no live connection.
                val shouldRetry = state.joinedRoom &&
                    state.fatalRoomMessage == null &&
                    (ghostMode || state.cameraMicGranted) &&
                    (ghostMode || state.roomVideoState.localReady) &&
                    own.isNotBlank() &&
                    !target.equals(own, ignoreCase = true) &&
                    participantExists &&
                    !hasLiveRemote
                if (!shouldRetry) {
                    return@launch
                }
                if (nudgesSent == 0) {
                    webRtcController.onPeerReady(target, true)
                    nudgesSent += 1
                } else {
                    // Drops the peer before offering again. After the 120 ms pause the eligibility
                    // is read again from fresh state, because the connection or the user list may
                    // have changed during the pause.
                    webRtcController.onPeerLeft(target)
                    delay(120L)
                    val peerStillEligible = _uiState.value.let { laterState ->
                        laterState.joinedRoom &&
                            laterState.fatalRoomMessage == null &&
                            (ghostMode || laterState.cameraMicGranted) &&
                            (ghostMode || laterState.roomVideoState.localReady) &&
                            laterState.roomUsers.any { it.username.equals(target, ignoreCase = true) } &&
                            !laterState.roomVideoState.hasLiveRemote(target)
                    }
                    if (!peerStillEligible) {
                        return@launch
                    }
                    webRtcController.onPeerReady(target, true)
                    nudgesSent += 1
                }
            }
        }
    }

    /**
     * Null or blank names are ignored. The name is lowercased to match the map's key scheme.
     */
    private fun cancelPendingOfferFallback(peerUsername: String?) {
        val target = peerUsername?.trim().orEmpty()
        if (target.isBlank()) return
        pendingOfferFallbackJobs.remove(target.lowercase())?.cancel()
    }

    /**
     * Cancels every loop and empties the map. stopSession calls this first, so no retry fires into
     * a torn-down session.
     */
    private fun cancelAllPendingOfferFallbacks() {
        pendingOfferFallbackJobs.values.forEach { it.cancel() }
        pendingOfferFallbackJobs.clear()
    }

    // Releases remote video peers that are no longer in the room's user list.
    private fun maybeReleaseMissingRemotePeer() {
        if (missingPeerReleaseInProgress) return
        val state = _uiState.value
        // The user's own name is excluded from the room list, so the local tile is never treated
        // as missing.
        val activeUsers = state.roomUsers
            .asSequence()
            .map { it.username.trim() }
            .filter { it.isNotBlank() && !it.equals(state.username, ignoreCase = true) }
            .distinctBy { it.lowercase() }
            .toList()
        // Remote participants whose names are absent from the room list, with duplicates removed
        // ignoring case. For example, participants me, Ann and Bob with users me and ann give
        // [Bob].
        val missingPeers = buildList<String> {
            state.roomVideoState.participants
                .asSequence()
                .filter { !it.isLocal }
                .map { it.username.trim() }
                .filter { peer -> peer.isNotBlank() && activeUsers.none { active -> active.equals(peer, ignoreCase = true) } }
                .forEach { peer ->
                    if (none { it.equals(peer, ignoreCase = true) }) {
                        add(peer)
                    }
                }
        }
        if (missingPeers.isEmpty()) return

        // The finally block resets the guard even if the controller throws, so later releases are
        // not blocked.
        missingPeerReleaseInProgress = true
        try {
            missingPeers.forEach { peer ->
                cancelPendingOfferFallback(peer)
                webRtcController.onPeerLeft(peer)
            }
        } finally {
            missingPeerReleaseInProgress = false
        }
    }

    /**
     * Shows the text as the status line and also appends it as a system chat message. The sender
     * label follows the world. Without a binding or with blank text it does nothing.
     */
    private fun pushSystem(text: String) {
        val currentBinding = binding ?: return
        val value = text.trim()
        if (value.isBlank()) return
        updateState { current ->
            current.copy(
                statusLine = value,
                roomMessages = roomAppendRoomMessage(
                    current.roomMessages,
                    RoomUiMessage(
                        from = if (currentBinding.world == World.NL) "Systeem" else "System",
                        text = value,
                        system = true,
                        isPrivate = false,
                        to = null,
                        ts = null
                    )
                )
            )
        }
    }

    /**
     * Kinds that need an auth reset go to that path. Other kinds set a fatal state, show a toast
     * and send LeaveRoom after the default 1500 ms.
     */
    private fun handleFatalExit(fatal: FatalRoomExit) {
        if (roomFatalNeedsAuthReset(fatal.kind)) {
            requireAuthReset(fatal.message, fatal.kind, showToast = true)
            return
        }

        updateState {
            it.copy(
                socketConnected = false,
                statusLine = fatal.message,
                joinBusy = false,
                joinedRoom = false,
                fatalRoomMessage = fatal.message,
                fatalRoomExitKind = fatal.kind
            )
        }
        _events.tryEmit(RoomUiEvent.ToastMessage(fatal.message))
        scheduleNavigation(requireAuth = false)
    }

    /**
     * Runs only once per binding. It sets the fatal state, optionally shows a toast, disconnects
     * the socket and emits RequireAuth after the delay: 1500 ms by default and 250 ms for missing
     * credentials.
     */
    private fun requireAuthReset(
        message: String,
        kind: FatalRoomExitKind? = FatalRoomExitKind.SESSION_REPLACED,
        showToast: Boolean = false,
        delayMs: Long = 1500L
    ) {
        if (authResetInProgress) return
        authResetInProgress = true

        updateState {
            it.copy(
                socketConnected = false,
                statusLine = message,
                joinBusy = false,
                joinedRoom = false,
                fatalRoomMessage = message,
                fatalRoomExitKind = kind
            )
        }
        if (showToast) {
            _events.tryEmit(RoomUiEvent.ToastMessage(message))
        }
        // Exceptions from disconnect are swallowed, so the navigation below is still scheduled.
        try {
            socketClient.disconnect()
        } catch (ignored: Exception) {
        }
        connectStarted = false
        fatalNavigationJob?.cancel()
        // Replaces any pending LeaveRoom with RequireAuth after the delay.
        fatalNavigationJob = appScope.launch {
            delay(delayMs)
            _events.emit(RoomUiEvent.RequireAuth)
        }
    }

    /**
     * With requireAuth true it hands the current fatal message and kind to requireAuthReset.
     * Within this class it is only called with false, which schedules a delayed LeaveRoom.
     */
    private fun scheduleNavigation(requireAuth: Boolean, delayMs: Long = 1500L) {
        if (requireAuth) {
            requireAuthReset(
                message = _uiState.value.fatalRoomMessage ?: roomTr(
                    binding?.world,
                    "Sessie verlopen. Log opnieuw in.",
                    "Session expired. Please log in again."
                ),
                kind = _uiState.value.fatalRoomExitKind ?: FatalRoomExitKind.SESSION_REPLACED,
                showToast = false,
                delayMs = delayMs
            )
            return
        }

        fatalNavigationJob?.cancel()
        fatalNavigationJob = appScope.launch {
            delay(delayMs)
            // Uses emit rather than tryEmit, so a full buffer makes this wait for the collector
            // instead of dropping the event.
            _events.emit(RoomUiEvent.LeaveRoom)
        }
    }

    /**
     * Order of teardown: cancel retry loops, release WebRTC fully or only the call, leave the
     * room, optionally disconnect, clear the controller's username, and optionally reset the
     * state. Release, leave and disconnect are each wrapped, so a failure in one does not skip the
     * later steps. bindRoom and leaveRoomByUser reset the state; onCleared does not.
     */
    internal fun stopSession(
        fullRelease: Boolean,
        disconnectSocket: Boolean,
        resetState: Boolean
    ) {
        cancelAllPendingOfferFallbacks()
        try {
            if (fullRelease) webRtcController.release() else webRtcController.releaseCall()
        } catch (ignored: Exception) {
        }
        try {
            socketClient.leaveRoom()
        } catch (ignored: Exception) {
        }
        if (disconnectSocket) {
            try {
                socketClient.disconnect()
            } catch (ignored: Exception) {
            }
            connectStarted = false
        }
        // Cleared unconditionally, which is why bindRoom pushes the username again after calling
        // this.
        webRtcController.setLocalUsername(null)

        // The status text uses the world of binding at call time. Inside bindRoom that is already
        // the new binding.
        if (resetState) {
            updateState {
                it.copy(
                    socketConnected = false,
                    statusLine = roomTr(binding?.world, "Room verlaten.", "Left room."),
                    joinBusy = false,
                    joinedRoom = false,
                    roomUsers = emptyList(),
                    roomMessages = emptyList(),
                    privateNotice = null,
                    privateNoticeIsError = false,
                    modNotice = null,
                    modNoticeIsError = false,
                    fatalRoomMessage = null,
                    fatalRoomExitKind = null,
                    roomVideoState = RoomVideoUiState(),
                    videoPermissionPrompted = false
                )
            }
        }
    }

    /**
     * Applies transform to the current value and publishes the result. When the result equals the
     * current value, the StateFlow emits nothing to collectors.
     */
    private fun updateState(transform: (RoomSessionUiState) -> RoomSessionUiState) {
        _uiState.value = transform(_uiState.value)
    }

    /**
     * Releases everything without resetting the state, since no screen reads it afterwards.
     * Cancelling appScope then stops any retry loop or navigation job still pending.
     */
    override fun onCleared() {
        fatalNavigationJob?.cancel()
        stopSession(fullRelease = true, disconnectSocket = true, resetState = false)
        appScope.cancel()
        super.onCleared()
    }

    companion object {
        /**
         * Ignores modelClass and always builds a RoomSessionViewModel with the given application.
         */
        fun factory(application: Application): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                /**
                 * The cast is unchecked because create is generic over T.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return RoomSessionViewModel(application) as T
                }
            }
        }
    }
}

// Reads the first non-blank string returned by one of the named no-arg getters, looked up reflectively.
private fun roomSessionReadStringFlag(
    sessionData: SessionData,
    vararg getterNames: String
): String? {
    return getterNames.asSequence()
        .mapNotNull { getterName ->
            runCatching {
                // Matches only public methods, by exact name and with no parameters. A missing
                // getter, a failed call or a non-String result gives nothing, and the next name is
                // tried. Values are trimmed before the blank check.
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
                // A null result is dropped by mapNotNull, so the next getter name is tried.
                method?.invoke(sessionData)
            }.getOrNull()
        }
        .mapNotNull { rawValue ->
            when (rawValue) {
                is Boolean -> rawValue
                is Number -> rawValue.toInt() != 0
                is String -> {
                    // For example, a getter returning " Yes" reads as true and 0 reads as false.
                    // An unrecognized string such as maybe is dropped, and the next getter name is
                    // consulted.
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

/**
 * getPresenceMode wins when it reads ghost or visible, ignoring case. Otherwise getGhost and then
 * isGhost must read true for ghost, and everything else is visible. For example, a presence mode
 * of hidden with isGhost true gives ghost.
 */
private fun roomSessionPresenceMode(sessionData: SessionData): String {
    roomSessionReadStringFlag(sessionData, "getPresenceMode")
        ?.lowercase()
        ?.takeIf { value -> value == "ghost" || value == "visible" }
        ?.let { value -> return value }

    if (roomSessionReadBooleanFlag(sessionData, "getGhost", "isGhost") == true) {
        return "ghost"
    }

    return "visible"
}

/**
 * A null binding or missing session data counts as not ghost. The reflective lookup runs again on
 * every call.
 */
fun roomBindingIsGhostMode(binding: RoomBinding?): Boolean {
    return binding?.sessionData?.let { data -> roomSessionPresenceMode(data) == "ghost" } == true
}

/**
 * Normalizes a video state against the room list. The local name is trimmed, a remote name equal
 * to the local one is dropped, and both pass through withLegacyRemoteBridge. Participants are then
 * rebuilt and the active speaker is taken from the rebuilt list. remoteConnected is forced false
 * once no remote name remains.
 */
fun roomSyncVideoState(
    baseState: RoomVideoUiState,
    roomUsers: List<RoomUiUser>,
    localUsername: String
): RoomVideoUiState {
    val normalizedLocalUsername = localUsername.trim().takeIf { it.isNotBlank() }
    val existingRemoteUsername = baseState.remoteUsername
        ?.trim()
        ?.takeUnless { existingRemote ->
            normalizedLocalUsername?.equals(existingRemote, ignoreCase = true) == true
        }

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
    // The rebuilt list marks at most one active speaker. If none is marked, the bridged state's
    // value is kept.
    val syncedActiveSpeaker = participantSeeds.firstOrNull { it.isActiveSpeaker }?.username
        ?: bridgedState.activeSpeakerUsername

    val synced = bridgedState.withParticipants(
        participants = participantSeeds,
        activeSpeakerUsername = syncedActiveSpeaker
    )

    val syncedRemoteUsername = synced.remoteUsername
        ?.trim()
        ?.takeUnless { remote ->
            normalizedLocalUsername?.equals(remote, ignoreCase = true) == true
        }

    // For example, a connected flag with a remote name equal to the local user is cleared, because
    // that name was dropped above.
    val syncedRemoteConnected = synced.remoteConnected && !syncedRemoteUsername.isNullOrBlank()

    return synced.copy(
        localUsername = normalizedLocalUsername,
        remoteUsername = syncedRemoteUsername,
        remoteConnected = syncedRemoteConnected
    )
}

/**
 * Builds the tile list: the local user first, then remote users in room-list order, then existing
 * remote tiles not in the list, then the state's remoteUsername if it is still absent. Names are
 * compared ignoring case and each user appears once.
 */
private fun buildSyncedRoomVideoParticipants(
    baseState: RoomVideoUiState,
    roomUsers: List<RoomUiUser>,
    localUsername: String
): List<VideoParticipantUi> {
    val normalizedLocalUsername = localUsername.trim().takeIf { it.isNotBlank() }
    val existingByKey = LinkedHashMap<String, VideoParticipantUi>()
    // Keyed by the lowercased name, so a later duplicate tile replaces an earlier one. Every
    // active-speaker flag is cleared here and set again at the end.
    baseState.participants.forEach { participant ->
        val cleanUsername = participant.username.trim()
        if (cleanUsername.isBlank()) return@forEach
        val isLocal = participant.isLocal || normalizedLocalUsername?.equals(
            cleanUsername,
            ignoreCase = true
        ) == true
        existingByKey[cleanUsername.lowercase()] = participant.copy(
            username = cleanUsername,
            isLocal = isLocal,
            isActiveSpeaker = false
        )
    }

    val orderedRemoteUsernames = mutableListOf<String>()

    roomUsers.forEach { user ->
        val cleanUsername = user.username.trim()
        if (cleanUsername.isBlank()) return@forEach
        val isLocal = normalizedLocalUsername?.equals(cleanUsername, ignoreCase = true) == true
        if (isLocal) return@forEach
        if (orderedRemoteUsernames.none { it.equals(cleanUsername, ignoreCase = true) }) {
            orderedRemoteUsernames += cleanUsername
        }
    }

    // Remote tiles for users who have left stay in the list. maybeReleaseMissingRemotePeer finds
    // them here and releases them.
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

    // The remote name is appended even if it is missing from the room list, so a connection that
    // is still being set up keeps its tile.
    if (legacyRemoteUsername != null &&
        orderedRemoteUsernames.none { it.equals(legacyRemoteUsername, ignoreCase = true) }
    ) {
        orderedRemoteUsernames += legacyRemoteUsername
    }

    val localExisting = existingByKey.values.firstOrNull { participant ->
        participant.isLocal || normalizedLocalUsername?.equals(participant.username, ignoreCase = true) == true
    }

    val finalParticipants = mutableListOf<VideoParticipantUi>()
    // A blank local username gives no local tile at all.
    if (normalizedLocalUsername != null) {
        finalParticipants += localExisting?.copy(
            username = normalizedLocalUsername,
            isLocal = true,
            isActiveSpeaker = false
        ) ?: VideoParticipantUi(
            username = normalizedLocalUsername,
            isLocal = true,
            hasVideo = baseState.localReady,
            isVideoReady = baseState.localReady,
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

        // An existing tile keeps its fields. The state's remoteUsername gets a tile shaped by
        // remoteConnected, either CONNECTED or CONNECTING. Any other user gets an IDLE
        // placeholder. For example, users me and Ann with nothing existing give me first, then Ann
        // as IDLE.
        finalParticipants += when {
            existingParticipant != null -> existingParticipant.copy(
                username = remoteUsername,
                isLocal = false,
                isActiveSpeaker = false
            )

            isLegacyRemote -> VideoParticipantUi(
                username = remoteUsername,
                isLocal = false,
                hasVideo = baseState.remoteConnected,
                isVideoReady = baseState.remoteConnected,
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

    // A remote active speaker who is still present is kept. Otherwise the first remote that is
    // connected with video wins, then any connected one, then any with video, then the first
    // remote. For example, if Bob is gone, Ann is connected without video and Cid is connected
    // with video, the result is Cid.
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

    // Local tiles are never flagged. Since names are unique, at most one tile is marked.
    return finalParticipants.map { participant ->
        participant.copy(
            isActiveSpeaker = !participant.isLocal &&
                resolvedActiveSpeaker?.equals(participant.username, ignoreCase = true) == true
        )
    }
}

/**
 * Only EN maps to en. Null and every other world fall back to nl.
 */
fun roomApiWorldCode(world: World?): String {
    return if (world == World.EN) "en" else "nl"
}

fun roomDisplayName(world: World?, nameNl: String, nameEn: String): String {
    // Null or any non-EN world returns the Dutch name. Neither name falls back to the other when
    // it is blank.
    return if (roomApiWorldCode(world) == "nl") nameNl else nameEn
}

/**
 * Uses the same rule as roomApiWorldCode: only EN picks the English text, and null or any other
 * world picks Dutch.
 */
fun roomTr(world: World?, nl: String, en: String): String {
    return if (world == World.EN) en else nl
}

/**
 * The lowercased text is checked against keyword groups in order, so BAN wins over the later
 * groups. For example, Account banned, session expired gives BAN. ban expired gives BAN through
 * the ban prefix, and an empty or unknown message gives null.
 */
fun roomServerMessageToFatalKind(message: String?): FatalRoomExitKind? {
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

    return null
}

/**
 * Null and any kind not listed return false, which leaves the user in a fatal state on the room
 * screen.
 */
fun roomFatalNeedsAuthReset(kind: FatalRoomExitKind?): Boolean {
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
    // For example, 150 stored messages plus one incoming gives 151, so the oldest one is dropped
    // and exactly 150 remain.
    val next = current + incoming
    return if (next.size > 150) next.takeLast(150) else next
}
