/*
 * Lazily creates one EGL context and one PeerConnectionFactory, shared by capture, coding and
 * every renderer. Signaling input (onPeerReady, onOffer, onAnswer, onIceCandidate, onPeerLeft)
 * finds or creates a Peer keyed by the lowercased username, and each asynchronous SDP step returns
 * through the main handler and is dropped if that Peer has since been closed or replaced. Renderer
 * bindings live apart from peers, as the local renderer and a map of slots to usernames, so a
 * track that arrives later joins renderers bound earlier and a reconnecting user reappears in the
 * same cards. Every change to peers, tracks or audio flags ends in emitState, which rebuilds the
 * whole RoomVideoUiState. Callbacks are invoked null-safely, so anything emitted or sent before
 * setCallbacks is dropped.
 */
package com.example.squarechatmobile

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.example.squarechatmobile.data.WebRtcIceCandidatePayload
import com.example.squarechatmobile.data.WebRtcSessionDescriptionPayload
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The room's video call: one PeerConnection per remote user, local camera and microphone tracks
 * (none when observe-only), offers, answers and candidates handed out through the callbacks.
 * Called on the main thread; engine callbacks are posted there first, so every state report
 * reaches the view model on the main thread.
 */
class SquareChatWebRtcController(context: Context) {
    /**
     * key is the lowercased name used for the map and slot matching; username keeps its casing for
     * outgoing payloads.
     */
    private class Peer(val username: String, val pc: PeerConnection) {
        val key = username.lowercase()
        /**
         * Stays CONNECTING until the observer reports a connection state.
         */
        var state = VideoParticipantConnectionState.CONNECTING
        var video: VideoTrack? = null
        var audio: AudioTrack? = null
        // Remote candidates that arrive before the remote description are applied after it.
        val pendingIce = mutableListOf<IceCandidate>()
    }

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var onVideoStateChanged: ((RoomVideoUiState) -> Unit)? = null
    private var onSendOffer: ((String, WebRtcSessionDescriptionPayload) -> Unit)? = null
    private var onSendAnswer: ((String, WebRtcSessionDescriptionPayload) -> Unit)? = null
    private var onSendIce: ((String, WebRtcIceCandidatePayload) -> Unit)? = null

    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    /**
     * Insertion-ordered, so emitted participants follow the order in which peers were created.
     */
    private val peers = linkedMapOf<String, Peer>()
    private var localUsername: String? = null
    private var observeOnly = false
    private var landscape = false
    private var errorMessage: String? = null
    /**
     * The mic and speaker flags are kept apart from the tracks, so tracks created later start with
     * the current setting.
     */
    private var micEnabled = true
    private var speakerEnabled = true
    /**
     * Lowercased names; closing a peer keeps its entry, so a user muted once stays muted after
     * reconnecting until release.
     */
    private val mutedRemotes = mutableSetOf<String>()

    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var localVideo: VideoTrack? = null
    private var localAudio: AudioTrack? = null

    /**
     * Renderers initialised on the shared EGL context; only these are released here.
     */
    private val initedRenderers = mutableSetOf<SurfaceViewRenderer>()
    private var localRenderer: SurfaceViewRenderer? = null
    // slotKey -> (lowercased remote username, renderer)
    private val remoteSlots = mutableMapOf<String, Pair<String, SurfaceViewRenderer>>()

    fun setLocalUsername(username: String?) {
        // Blank or null becomes null; outgoing payloads then use an empty sender name.
        localUsername = username?.trim()?.takeIf { it.isNotBlank() }
    }

    fun setCallbacks(
        onVideoStateChanged: (RoomVideoUiState) -> Unit,
        onSendOffer: (String, WebRtcSessionDescriptionPayload) -> Unit,
        onSendAnswer: (String, WebRtcSessionDescriptionPayload) -> Unit,
        onSendIce: (String, WebRtcIceCandidatePayload) -> Unit
    ) {
        this.onVideoStateChanged = onVideoStateChanged
        this.onSendOffer = onSendOffer
        this.onSendAnswer = onSendAnswer
        this.onSendIce = onSendIce
    }

    fun setObserveOnly(observeOnly: Boolean) {
        // Entering observe-only stops camera and mic; leaving it starts nothing, so
        // startLocalMedia must be called again.
        if (observeOnly && !this.observeOnly) stopLocalMedia()
        this.observeOnly = observeOnly
    }

    /** Starts front camera and microphone once; true when local tracks exist. */
    fun startLocalMedia(): Boolean {
        if (observeOnly) return false
        // Local video is the marker for running media; a second call returns true without
        // reopening the camera.
        if (localVideo != null) return true
        return try {
            val f = factory()
            // Camera2 when the device supports it, else Camera1 capturing to a texture.
            val enumerator: CameraEnumerator =
                if (Camera2Enumerator.isSupported(appContext)) Camera2Enumerator(appContext) else Camera1Enumerator(true)
            val names = enumerator.deviceNames
            // The front camera is preferred, then the first listed one; none at all throws into
            // the catch below.
            val camera = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.firstOrNull()
                ?: error("No camera found.")
            val cam = enumerator.createCapturer(camera, null) ?: error("Camera $camera could not be opened.")
            capturer = cam
            val source = f.createVideoSource(false).also { videoSource = it }
            // The capture helper shares the EGL context so frames can go straight to the encoder
            // and renderers.
            textureHelper = SurfaceTextureHelper.create("SquareChatCapture", egl().eglBaseContext)
            // The capturer must be initialised with the helper and the source's observer before
            // capture starts.
            cam.initialize(textureHelper, appContext, source.capturerObserver)
            startCapture(cam)
            audioSource = f.createAudioSource(MediaConstraints())
            // The mic track starts muted when the mic was switched off earlier.
            localAudio = f.createAudioTrack("squarechat-audio", audioSource).apply { setEnabled(micEnabled) }
            localVideo = f.createVideoTrack("squarechat-video", source)
            // A preview bound before media started gets the new track here.
            localRenderer?.let { localVideo?.addSink(it) }
            // Communication mode is set only after every step succeeded.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            errorMessage = null
            emitState()
            true
        } catch (e: Exception) {
            // Any failure tears down whatever was created, keeps the message for the UI and
            // reports localReady false.
            stopLocalMedia()
            errorMessage = e.message
            emitState()
            false
        }
    }

    fun onPeerReady(username: String, shouldCreateOffer: Boolean) {
        // No peer for a blank name, for oneself, or when the connection cannot be created.
        val peer = peerFor(username) ?: return
        if (shouldCreateOffer) createAndSend(peer, offer = true)
    }

    fun onOffer(payload: WebRtcSessionDescriptionPayload) {
        var peer = peers[payload.from.trim().lowercase()]
        // A collision exists only when this side already has its own offer out to the same user.
        if (peer != null && peer.pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            // Both sides offered: the name that sorts first keeps its offer, the other starts over
            // and answers.
            if (localUsername.orEmpty().lowercase() < peer.key) return
            // Removing the peer from the map also drops any callbacks still queued for it.
            closePeer(peer)
            peer = null
        }
        val target = peer ?: peerFor(payload.from) ?: return
        // The answer is created only after the offer is set as remote description.
        applyRemote(target, SessionDescription(SessionDescription.Type.OFFER, payload.sdp)) {
            createAndSend(target, offer = false)
        }
    }

    /** An answer from a peer without a pending offer of ours is ignored. */
    fun onAnswer(payload: WebRtcSessionDescriptionPayload) {
        val peer = peers[payload.from.trim().lowercase()] ?: return
        // A stale or duplicate answer is dropped instead of being applied in the wrong signaling
        // state.
        if (peer.pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
        applyRemote(peer, SessionDescription(SessionDescription.Type.ANSWER, payload.sdp)) {}
    }

    fun onIceCandidate(payload: WebRtcIceCandidatePayload) {
        val peer = peers[payload.from.trim().lowercase()] ?: return
        val candidate = IceCandidate(payload.sdpMid, payload.sdpMLineIndex, payload.candidate)
        // Candidates are queued until the remote description exists, then flushed by applyRemote.
        if (peer.pc.remoteDescription == null) peer.pendingIce += candidate else peer.pc.addIceCandidate(candidate)
    }

    fun onPeerLeft(username: String?) {
        // A null or unknown name is ignored.
        val peer = username?.trim()?.lowercase()?.let { peers[it] } ?: return
        closePeer(peer)
        emitState()
    }

    fun bindLocalRenderer(renderer: SurfaceViewRenderer) {
        // Moving to a new renderer detaches the old one but does not release it; that waits for
        // its unbind.
        if (localRenderer !== renderer) localRenderer?.let { localVideo?.removeSink(it) }
        localRenderer = renderer
        // Local video is mirrored.
        prepareRenderer(renderer, mirror = true)
        localVideo?.addSink(renderer)
    }

    fun unbindLocalRenderer(renderer: SurfaceViewRenderer) {
        localVideo?.removeSink(renderer)
        // The current renderer is forgotten only when the same instance unbinds, so a late unbind
        // of a replaced view leaves the new one in place.
        if (localRenderer === renderer) localRenderer = null
        if (initedRenderers.remove(renderer)) renderer.release()
    }

    fun bindRemoteRenderer(username: String, slotKey: String, renderer: SurfaceViewRenderer) {
        val slot = username.trim().lowercase() to renderer
        // Pairs compare the renderer by identity; rebinding the same renderer to the same user is
        // a no-op apart from re-adding the sink, and emits nothing.
        val old = remoteSlots.put(slotKey, slot)
        // A slot that switched renderer or user detaches the old sink first.
        if (old != null && old != slot) peers[old.first]?.video?.removeSink(old.second)
        prepareRenderer(renderer, mirror = false)
        // If the peer has no video yet, onAddTrack attaches this renderer when the track arrives.
        peers[slot.first]?.video?.addSink(renderer)
        if (old != slot) emitState()
    }

    fun unbindRemoteRenderer(slotKey: String, renderer: SurfaceViewRenderer) {
        val slot = remoteSlots[slotKey]
        // Only the renderer currently in the slot clears it, so a stale unbind cannot undo a newer
        // bind under the same key.
        if (slot?.second === renderer) {
            remoteSlots.remove(slotKey)
            peers[slot.first]?.video?.removeSink(renderer)
            emitState()
        }
        // The renderer is released whether or not it still owned the slot, and only if it was
        // initialised here.
        if (initedRenderers.remove(renderer)) renderer.release()
    }

    /** Re-attaches every bound renderer; with the flag the camera capture restarts too. */
    fun refreshRendererBindings(forceRestartLocalCapture: Boolean) {
        localRenderer?.let { localVideo?.addSink(it) }
        remoteSlots.values.forEach { (key, renderer) -> peers[key]?.video?.addSink(renderer) }
        // Without a capturer only sinks are reattached.
        val cam = capturer ?: return
        if (forceRestartLocalCapture) {
            try {
                cam.stopCapture()
            } catch (_: InterruptedException) {
            }
            // Restart uses the current orientation, which is how an orientation change reaches a
            // running camera.
            startCapture(cam)
        }
    }

    /** The next capture start uses the orientation's frame shape. */
    fun onOrientationChanged(isLandscape: Boolean) {
        // Takes effect on the next startCapture, through media start or a forced refresh.
        landscape = isLandscape
    }

    fun setLocalAudioEnabled(enabled: Boolean) {
        micEnabled = enabled
        // Without a track only the flag changes, applied when the track is created.
        localAudio?.setEnabled(enabled)
    }

    fun setSpeakerAudioEnabled(enabled: Boolean) {
        speakerEnabled = enabled
        // Also routes call audio to or from the loudspeaker.
        audioManager.isSpeakerphoneOn = enabled
        // Each peer's audio is re-evaluated against the speaker flag and its own mute.
        peers.values.forEach(::applyRemoteAudio)
    }

    fun setRemoteAudioEnabled(username: String, enabled: Boolean) {
        val key = username.trim().lowercase()
        // Unmuting a name that was never muted changes nothing.
        if (enabled) mutedRemotes -= key else mutedRemotes += key
        peers[key]?.let(::applyRemoteAudio)
        emitState()
    }

    /** Closes every peer connection; local media and renderers stay. */
    fun releaseCall() {
        // Copied first because closePeer removes from the map being iterated.
        peers.values.toList().forEach(::closePeer)
    }

    /** Releases everything; the controller starts afresh on its next use. */
    fun release() {
        // Peers and local media go before renderers, factory and EGL, since all of them use that
        // context.
        releaseCall()
        stopLocalMedia()
        initedRenderers.forEach { it.release() }
        initedRenderers.clear()
        localRenderer = null
        remoteSlots.clear()
        factory?.dispose()
        factory = null
        eglBase?.release()
        eglBase = null
        // Drops posted SDP, ICE and track callbacks so none runs after release.
        mainHandler.removeCallbacksAndMessages(null)
        // Audio routing returns to normal; the engine-initialised flag stays set for the process.
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
        mutedRemotes.clear()
        errorMessage = null
    }

    /**
     * Created on first use and shared by capture, codecs and renderers.
     */
    private fun egl(): EglBase = eglBase ?: EglBase.create().also { eglBase = it }

    private fun factory(): PeerConnectionFactory = factory ?: run {
        // The native engine is initialised once per process; a later factory after release skips
        // it.
        if (!engineInitialized) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions()
            )
            engineInitialized = true
        }
        val eglContext = egl().eglBaseContext
        // Hardware codecs share the EGL context; the encoder flags enable Intel VP8 and H.264 high
        // profile.
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
            .createPeerConnectionFactory()
            .also { factory = it }
    }

    private fun startCapture(cam: CameraVideoCapturer) {
        // Landscape captures 1280x720 at 30 fps, portrait 720x1280.
        cam.startCapture(if (landscape) 1280 else 720, if (landscape) 720 else 1280, 30)
    }

    /**
     * Each step tolerates a missing object, so this runs whether media started fully, partly or
     * not at all; capture stops before disposal, tracks before their sources.
     */
    private fun stopLocalMedia() {
        try {
            capturer?.stopCapture()
        } catch (_: InterruptedException) {
        }
        capturer?.dispose()
        capturer = null
        localVideo?.dispose()
        localVideo = null
        localAudio?.dispose()
        localAudio = null
        videoSource?.dispose()
        videoSource = null
        audioSource?.dispose()
        audioSource = null
        textureHelper?.dispose()
        textureHelper = null
    }

    private fun prepareRenderer(renderer: SurfaceViewRenderer, mirror: Boolean) {
        // add is true only on first sight, so init and scaling run once per renderer; mirroring is
        // set on every bind.
        if (initedRenderers.add(renderer)) {
            renderer.init(egl().eglBaseContext, null)
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            renderer.setEnableHardwareScaler(true)
        }
        renderer.setMirror(mirror)
    }

    private fun peerFor(username: String): Peer? {
        val name = username.trim()
        // Never a connection to oneself, matched ignoring case.
        if (name.isBlank() || name.equals(localUsername, ignoreCase = true)) return null
        peers[name.lowercase()]?.let { return it }
        val observer = PeerObserver()
        val iceServers = listOf(PeerConnection.IceServer.builder(STUN_URL).createIceServer())
        // Only one STUN server, no TURN; creation failure yields no peer.
        val pc = factory().createPeerConnection(PeerConnection.RTCConfiguration(iceServers), observer) ?: return null
        val peer = Peer(name, pc)
        // Set after creation; observer events before this point are dropped, because post needs a
        // peer.
        observer.peer = peer
        // Local tracks are added when the peer is created, under one shared stream id.
        if (!observeOnly) listOfNotNull(localVideo, localAudio).forEach { pc.addTrack(it, listOf(STREAM_ID)) }
        peers[peer.key] = peer
        emitState()
        return peer
    }

    private fun closePeer(peer: Peer) {
        // Removed first so queued callbacks for this peer are skipped; slots stay, so a new peer
        // for the same user re-attaches them.
        peers.remove(peer.key)
        peer.video?.let { track -> remoteSlots.values.filter { it.first == peer.key }.forEach { track.removeSink(it.second) } }
        peer.pc.dispose()
    }

    private fun applyRemoteAudio(peer: Peer) {
        // Audible only with the speaker on and the user not muted.
        peer.audio?.setEnabled(speakerEnabled && peer.key !in mutedRemotes)
    }

    /** Runs block on the main thread if the peer is still the live one for its user. */
    private fun onMain(peer: Peer, block: () -> Unit) {
        mainHandler.post { if (peers[peer.key] === peer) block() }
    }

    // Offer or answer: create, set as local description, then hand it out.
    private fun createAndSend(peer: Peer, offer: Boolean) {
        // Both offers and answers ask to receive audio and video, so observe-only still receives.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        // Create, post to main, set as local description, post again, then send; each post checks
        // that the peer is still current, so a closed or replaced peer sends nothing.
        val created = SimpleSdpObserver(onCreateSuccess = { sdp ->
            if (sdp != null) onMain(peer) {
                peer.pc.setLocalDescription(SimpleSdpObserver(onSetSuccess = {
                    onMain(peer) {
                        val payload = WebRtcSessionDescriptionPayload(
                            from = localUsername.orEmpty(),
                            to = peer.username,
                            type = sdp.type.canonicalForm(),
                            sdp = sdp.description
                        )
                        (if (offer) onSendOffer else onSendAnswer)?.invoke(peer.username, payload)
                    }
                }), sdp)
            }
        })
        // The flag picks offer or answer, and later which callback sends it.
        if (offer) peer.pc.createOffer(created, constraints) else peer.pc.createAnswer(created, constraints)
    }

    private fun applyRemote(peer: Peer, sdp: SessionDescription, then: () -> Unit) {
        peer.pc.setRemoteDescription(SimpleSdpObserver(onSetSuccess = {
            onMain(peer) {
                // Candidates queued before the remote description are applied in arrival order,
                // before an answer is created.
                peer.pendingIce.forEach { peer.pc.addIceCandidate(it) }
                peer.pendingIce.clear()
                then()
            }
        }), sdp)
    }

    private fun emitState() {
        // A full snapshot each time rather than a delta; hasVideo and isVideoReady both come from
        // whether a video track has arrived.
        onVideoStateChanged?.invoke(
            RoomVideoUiState(
                localReady = localVideo != null,
                participants = peers.values.map { peer ->
                    VideoParticipantUi(
                        username = peer.username,
                        hasVideo = peer.video != null,
                        isVideoReady = peer.video != null,
                        isAudioReady = peer.audio != null,
                        isRendererBound = peer.video != null && remoteSlots.values.any { it.first == peer.key },
                        isMutedLocally = peer.key in mutedRemotes,
                        connectionState = peer.state
                    )
                },
                localUsername = localUsername,
                errorMessage = errorMessage,
                localMicEnabled = micEnabled,
                speakerEnabled = speakerEnabled,
                mutedRemoteUsernames = mutedRemotes.toSet()
            )
        )
    }

    /**
     * Engine callbacks arrive on WebRTC threads; each handled one is posted to main and dropped if
     * its peer is gone.
     */
    private inner class PeerObserver : PeerConnection.Observer {
        var peer: Peer? = null

        private fun post(block: (Peer) -> Unit) {
            peer?.let { p -> onMain(p) { block(p) } }
        }

        /**
         * Each local candidate is sent to that peer as soon as it is gathered.
         */
        override fun onIceCandidate(candidate: IceCandidate) = post { p ->
            val payload = WebRtcIceCandidatePayload(
                from = localUsername.orEmpty(),
                to = p.username,
                sdpMid = candidate.sdpMid,
                sdpMLineIndex = candidate.sdpMLineIndex,
                candidate = candidate.sdp
            )
            onSendIce?.invoke(p.username, payload)
        }

        /**
         * NEW and CONNECTING both map to CONNECTING; CLOSED reads as DISCONNECTED.
         */
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = post { p ->
            p.state = when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> VideoParticipantConnectionState.CONNECTED
                PeerConnection.PeerConnectionState.FAILED -> VideoParticipantConnectionState.FAILED
                PeerConnection.PeerConnectionState.DISCONNECTED,
                PeerConnection.PeerConnectionState.CLOSED -> VideoParticipantConnectionState.DISCONNECTED
                else -> VideoParticipantConnectionState.CONNECTING
            }
            emitState()
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            // The track is read on the engine thread before posting.
            val track = receiver.track()
            post { p ->
                when (track) {
                    is VideoTrack -> {
                        p.video = track
                        // A new video track attaches to every renderer slot already bound to this
                        // user.
                        remoteSlots.values.filter { it.first == p.key }.forEach { track.addSink(it.second) }
                    }
                    is AudioTrack -> {
                        p.audio = track
                        // A new audio track starts with the current speaker and mute setting.
                        applyRemoteAudio(p)
                    }
                }
                emitState()
            }
        }

        /**
         * Signaling and ICE state, streams, data channels and renegotiation are not used.
         */
        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(dataChannel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    private companion object {
        /**
         * The only ICE server in use.
         */
        const val STUN_URL = "stun:stun.l.google.com:19302"
        /**
         * Stream id shared by both local tracks.
         */
        const val STREAM_ID = "squarechat"
        /**
         * Process-wide, surviving release, so the engine is initialised once.
         */
        var engineInitialized = false
    }
}
