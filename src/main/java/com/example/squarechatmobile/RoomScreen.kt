/*
 * Runs a chat room screen with video: RoomScreen binds the activity-scoped RoomSessionViewModel to
 * the room, turns its one-off events into navigation or permission requests, and draws chat,
 * roster, private messages and moderator actions from the collected ui state. RoomVideoSection
 * lays out the local preview and remote cards and keeps a fullscreen or grid choice that
 * pointer-input handlers can set. RoomLocalPreview and VideoParticipantCard each create a
 * SurfaceViewRenderer, register it with the view model, and hand it back when their effect is
 * disposed. Every composable here reaches the same view model through roomSessionViewModel, so the
 * cards and the screen share one session.
 */
package com.example.squarechatmobile

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.squarechatmobile.data.SessionData
import org.webrtc.SurfaceViewRenderer

/**
 * One view model per activity, so the room session survives recomposition and rotation and the
 * video cards reach the same one.
 */
@Composable
private fun roomSessionViewModel(): RoomSessionViewModel {
    // The cast throws if the composition is not hosted directly by a ComponentActivity, for
    // example under a wrapped context.
    val activity = LocalContext.current as ComponentActivity
    // Keyed on the activity, so the provider lookup runs once per activity instance; the provider
    // itself returns the instance already held in the activity's store.
    return remember(activity) {
        // The factory is only used when the store holds no RoomSessionViewModel yet.
        ViewModelProvider(activity, RoomSessionViewModel.factory(activity.application))[RoomSessionViewModel::class.java]
    }
}

/**
 * Screen state flows one way: the view model's uiState drives all rendering, and every user action
 * goes back through a view model call; the only local state is drafts, the chosen user and the
 * open dialog.
 */
@Composable
internal fun RoomScreen(
    world: World,
    sessionData: SessionData,
    roomId: String,
    roomNameNl: String,
    roomNameEn: String,
    onLeave: () -> Unit,
    onLogout: () -> Unit,
    onRequireAuth: () -> Unit
) {
    val context = LocalContext.current
    val activity = context as ComponentActivity
    val viewModel = roomSessionViewModel()
    // Every new uiState value recomposes the screen.
    val state by viewModel.uiState.collectAsState()
    // Set by the logout control, so the LeaveRoom that leaving emits does not open the Lobby.
    var loggingOut by remember { mutableStateOf(false) }
    // The drafts and the chosen user are saveable, so they survive rotation and activity
    // recreation.
    var messageText by rememberSaveable { mutableStateOf("") }
    var privateTarget by rememberSaveable { mutableStateOf<String?>(null) }
    var privateText by rememberSaveable { mutableStateOf("") }
    var modReason by rememberSaveable { mutableStateOf("") }
    // Kept as text; "0" is the permanent-ban default that the confirmation dialog reads.
    var modMinutes by rememberSaveable { mutableStateOf("0") }
    // Plain remember: the pending confirmation is dropped whenever the activity is recreated.
    var pendingModDialog by remember { mutableStateOf<PendingModDialog?>(null) }
    // Finds this user in the roster ignoring case; null when not listed, which leaves only the
    // session role to decide.
    val ownRole = state.roomUsers.firstOrNull { it.username.equals(state.username, ignoreCase = true) }?.role
    // Either role counts once trimmed and lowercased; a session role "user" with a room role "
    // Admin " becomes "admin" and enables the moderator controls.
    val isModerator = listOfNotNull(sessionData.role, ownRole).any { it.trim().lowercase() in setOf("mod", "admin") }

    // An empty result, as when the request is cancelled, counts as denied, and so does any single
    // denial.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        viewModel.onCameraAndMicPermissionResult(result.isNotEmpty() && result.values.all { it })
    }
    // Reruns whenever any room input changes; the permission check is read at that moment and
    // passed along, so bindRoom knows whether media may start without asking.
    LaunchedEffect(world, sessionData, roomId, roomNameNl, roomNameEn) {
        val granted = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        viewModel.bindRoom(world, sessionData, roomId, roomNameNl, roomNameEn, granted)
    }
    // Keyed on the view model, so one collector lives as long as the screen and is cancelled when
    // it leaves composition.
    LaunchedEffect(viewModel) {
        // The collector is built per event, so it sees the join and fatal state of that moment.
        viewModel.events.collect { event ->
            val current = viewModel.uiState.value
            // The onLeave lambda reads loggingOut when it is called, not when it is built, so a
            // logout that starts just before the LeaveRoom event still suppresses the lobby.
            RoomUiEventCollector(
                permissionLauncher, current.joinedRoom, current.fatalRoomMessage, context, activity,
                onLeave = { if (!loggingOut) onLeave() }, onRequireAuth = onRequireAuth
            ).emit(event)
        }
    }
    // A chosen user who is no longer online gets the not-visible notice.
    LaunchedEffect(privateTarget, state.roomUsers) {
        // Nothing to check until a user is chosen.
        val target = privateTarget ?: return@LaunchedEffect
        viewModel.notifyPrivateTargetVisibility(target)
    }
    // System back leaves the room through the view model rather than popping the screen directly;
    // navigation follows from the emitted event.
    BackHandler { viewModel.leaveRoomByUser() }

    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = state.roomDisplayName,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = { viewModel.leaveRoomByUser() }) { Text(roomTr(world, "Verlaten", "Leave")) }
            // loggingOut must be set before leaveRoomByUser, because the leave can emit its event
            // before onLogout runs.
            TextButton(onClick = {
                loggingOut = true
                viewModel.leaveRoomByUser()
                onLogout()
            }) { Text(roomTr(world, "Uitloggen", "Log out")) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spinner shows only while a join is in progress; the status line always shows.
            if (state.joinBusy) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp).padding(end = 4.dp), strokeWidth = 2.dp)
            }
            Text(state.statusLine, style = MaterialTheme.typography.bodySmall)
        }
        // A fatal message stays visible in the error colour as long as the state carries it.
        state.fatalRoomMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) }

        RoomVideoSection(world, viewModel, state.roomVideoState, state.username)

        LazyRow(modifier = Modifier.padding(vertical = 4.dp)) {
            // Tapping a user selects them as the private-message target, which also exposes the
            // kick and ban controls for moderators.
            items(state.roomUsers) { user ->
                val label = buildString {
                    append(user.username)
                    if (user.role.isNotBlank() && user.role != "user") append(" [${user.role}]")
                    if (user.ghost) append(" (ghost)")
                    if (user.gender.isNotBlank()) append(" · ${user.gender}")
                }
                Text(
                    text = label,
                    color = if (user.username == privateTarget) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.clickable { privateTarget = user.username }.padding(8.dp)
                )
            }
        }

        // Reversed so the newest message sits at the bottom and stays in view.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), reverseLayout = true) {
            // asReversed gives a reversed view without copying; with reverseLayout the last
            // message of the list lands at the bottom.
            items(state.roomMessages.asReversed()) { message ->
                when {
                    // System messages take precedence, so a message flagged both system and
                    // private renders as a system line.
                    message.system -> Text(
                        message.text,
                        fontStyle = FontStyle.Italic,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                    )
                    // A private message without a recipient shows an empty name after the arrow.
                    message.isPrivate -> Text(
                        "${roomTr(world, "(privé)", "(private)")} ${message.from} → ${message.to.orEmpty()}: ${message.text}",
                        color = MaterialTheme.colorScheme.tertiary
                    )
                    else -> Text("${message.from}: ${message.text}")
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = messageText,
                onValueChange = { messageText = it },
                label = { Text(roomTr(world, "Bericht", "Message")) },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // The draft is cleared only when the view model accepts the message, so a rejected
            // text stays editable.
            TextButton(onClick = { if (viewModel.sendRoomMessage(messageText)) messageText = "" }) {
                Text(roomTr(world, "Verstuur", "Send"))
            }
        }

        // The private row exists only while a target is chosen.
        privateTarget?.let { target ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = privateText,
                    onValueChange = { privateText = it },
                    label = { Text(roomTr(world, "Privé aan $target", "Private to $target")) },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // As with the public draft, only an accepted send clears the private text.
                TextButton(onClick = { if (viewModel.sendPrivateMessage(target, privateText)) privateText = "" }) {
                    Text(roomTr(world, "Privé", "Private"))
                }
                // Clearing the target also hides the moderator reason, minutes and kick and ban
                // buttons.
                TextButton(onClick = { privateTarget = null }) { Text("✕") }
            }
        }
        // Error notices use the error colour, others the primary colour.
        state.privateNotice?.let {
            Text(it, color = if (state.privateNoticeIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
        }

        // Moderator controls appear only for mod or admin, as derived above.
        if (isModerator) {
            if (privateTarget != null) {
                Row {
                    OutlinedTextField(
                        value = modReason,
                        onValueChange = { modReason = it },
                        label = { Text(roomTr(world, "Reden", "Reason")) },
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                    // Non-digits are stripped as typed; an empty field later reads as 0, that is
                    // permanent.
                    OutlinedTextField(
                        value = modMinutes,
                        onValueChange = { modMinutes = it.filter(Char::isDigit) },
                        label = { Text(roomTr(world, "Minuten (0 = permanent)", "Minutes (0 = permanent)")) },
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            // Kick and ban need a chosen user; purge and lock works on the room alone.
            Row {
                privateTarget?.let { target ->
                    TextButton(onClick = {
                        viewModel.notifyModTargetVisibility(target)
                        pendingModDialog = PendingModDialog(ModDialogAction.KICK, target)
                    }) { Text("Kick") }
                    // The minutes are captured when Ban is tapped, while the reason is read only
                    // when Yes is pressed; edits to the reason during the dialog still count.
                    TextButton(onClick = {
                        viewModel.notifyModTargetVisibility(target)
                        pendingModDialog = PendingModDialog(ModDialogAction.BAN, target, modMinutes.toIntOrNull() ?: 0)
                    }) { Text("Ban") }
                }
                // Purge carries no target, so the dialog falls back to an empty name and zero
                // minutes.
                TextButton(onClick = { pendingModDialog = PendingModDialog(ModDialogAction.PURGE_LOCK) }) {
                    Text(roomTr(world, "Leegmaken + slot", "Purge + lock"))
                }
            }
            // Moderator notices show only inside the moderator block.
            state.modNotice?.let {
                Text(it, color = if (state.modNoticeIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            }
        }
    }

    pendingModDialog?.let { pending ->
        val target = pending.targetUsername.orEmpty()
        // A missing duration counts as permanent.
        val minutes = pending.minutes ?: 0
        AlertDialog(
            onDismissRequest = { pendingModDialog = null },
            title = { Text(roomTr(world, "Bevestigen", "Confirm")) },
            text = {
                Text(
                    when (pending.action) {
                        ModDialogAction.KICK -> roomTr(world, "$target uit de room zetten?", "Kick $target from the room?")
                        // Zero or less is permanent; minutes 15 gives "Ban anna for 15 minutes?".
                        ModDialogAction.BAN -> if (minutes <= 0) {
                            roomTr(world, "$target permanent verbannen?", "Ban $target permanently?")
                        } else {
                            roomTr(world, "$target $minutes minuten verbannen?", "Ban $target for $minutes minutes?")
                        }
                        ModDialogAction.PURGE_LOCK -> roomTr(world, "Room leegmaken en op slot zetten?", "Purge and lock the room?")
                    }
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingModDialog = null
                    when (pending.action) {
                        ModDialogAction.KICK -> viewModel.modKickUser(target, modReason)
                        ModDialogAction.BAN -> viewModel.modBanUser(target, minutes, modReason)
                        ModDialogAction.PURGE_LOCK -> viewModel.modPurgeAndLockRoom()
                    }
                }) { Text(roomTr(world, "Ja", "Yes")) }
            },
            dismissButton = {
                TextButton(onClick = { pendingModDialog = null }) { Text(roomTr(world, "Annuleren", "Cancel")) }
            }
        )
    }
}

/**
 * Fullscreen state here is local and not saved, so activity recreation returns to the normal
 * layout; orientation and lifecycle changes are forwarded to the view model.
 */
@Composable
private fun RoomVideoSection(world: World, viewModel: RoomSessionViewModel, video: RoomVideoUiState, localUsername: String) {
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Saved across recreation, so only a real change of orientation reaches the view model.
    var lastLandscape by rememberSaveable { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(isLandscape) {
        // The first run only records the orientation; going from true to false later calls the
        // view model with false, while an unchanged value after recreation calls nothing.
        if (lastLandscape != null && lastLandscape != isLandscape) viewModel.onVideoOrientationChanged(isLandscape)
        lastLandscape = isLandscape
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Every resume asks the view model to rebind renderers to their tracks.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshVideoBindings()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned disposable receives the owner and observer; it runs when either key changes
        // or the section leaves composition.
        RoomScreenObserverDisposable(lifecycleOwner, observer)
    }
    val manualFullscreenTargetUsername = remember { mutableStateOf<String?>(null) }
    val manualLocalFullscreen = remember { mutableStateOf(false) }
    var showGridOverlay by remember { mutableStateOf(false) }
    val remotes = video.remoteParticipants
    val main = video.activeParticipant
    // The fullscreen user is looked up again on each composition, so when they leave the list this
    // becomes null and the normal layout returns unless local fullscreen is set.
    val fullscreenTarget = remotes.firstOrNull { it.username.equals(manualFullscreenTargetUsername.value, ignoreCase = true) }

    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // Fullscreen uses a fixed 360 dp box for either a remote card or the local preview.
        if (manualLocalFullscreen.value || fullscreenTarget != null) {
            Box(modifier = Modifier.fillMaxWidth().height(360.dp)) {
                // A remote target wins when local fullscreen is also set.
                if (fullscreenTarget != null) {
                    VideoParticipantCard(world = world, participant = fullscreenTarget, localUsername = localUsername, modifier = Modifier.fillMaxSize())
                } else {
                    RoomLocalPreview(world, viewModel, video, Modifier.fillMaxSize())
                }
                Row(modifier = Modifier.align(Alignment.TopEnd)) {
                    TextButton(onClick = { showGridOverlay = true }) { Text(roomTr(world, "Iedereen", "Everyone")) }
                    // Close resets all three choices, returning to the normal layout.
                    TextButton(onClick = {
                        manualFullscreenTargetUsername.value = null
                        manualLocalFullscreen.value = false
                        showGridOverlay = false
                    }) { Text(roomTr(world, "Sluiten", "Close")) }
                }
                // The overlay covers the fullscreen box with one item per remote participant; its
                // pointer handler can clear the flag.
                if (showGridOverlay) {
                    LazyColumn(
                        modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.8f))
                            .pointerInput(showGridOverlay) { detectRoomVideoGridOverlayTap(showGridOverlay) { showGridOverlay = it } }
                    ) {
                        items(remotes.size, key = null, contentType = ItemContentTypeLambda(NullKeyLambda, remotes)) {
                            VideoParticipantItemContent(remotes, world, localUsername)(this, it)
                        }
                    }
                }
            }
        } else {
            Row(modifier = Modifier.fillMaxWidth()) {
                // The local preview holds the left half at a 4:3 ratio; its pointer handler can
                // switch on local fullscreen once the local video is ready.
                Box(
                    modifier = Modifier.weight(1f).aspectRatio(4f / 3f)
                        .pointerInput(isLandscape, video.localReady) { detectRoomVideoLocalTap(isLandscape, video.localReady, manualLocalFullscreen) }
                ) {
                    RoomLocalPreview(world, viewModel, video, Modifier.fillMaxSize())
                }
                // The main card appears only when the state names an active participant; otherwise
                // the preview is alone.
                if (main != null) {
                    Box(
                        modifier = Modifier.weight(1f)
                            .pointerInput(isLandscape, main) { detectRoomVideoFullscreenTap(isLandscape, main, manualFullscreenTargetUsername) }
                    ) {
                        VideoParticipantCard(world = world, participant = main, localUsername = localUsername, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            // Exact-case comparison: with main "bob" and remotes "anna", "bob", the strip shows
            // only "anna"; with no main every remote is listed.
            val others = remotes.filterNot { it.username == main?.username }
            LazyRow {
                items(others.size, key = null, contentType = ItemContentTypeLambda(NullKeyLambda, others)) {
                    VideoParticipantItemContent(others, world, localUsername)(this, it)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label names the action a tap will take, not the current state.
            TextButton(onClick = { viewModel.toggleLocalMicMuted() }) {
                Text(if (video.localMicMuted) roomTr(world, "Microfoon aan", "Mic on") else roomTr(world, "Microfoon uit", "Mic off"))
            }
            TextButton(onClick = { viewModel.toggleSpeakerMuted() }) {
                Text(if (video.speakerMuted) roomTr(world, "Speaker aan", "Speaker on") else roomTr(world, "Speaker uit", "Speaker off"))
            }
        }
    }
}

@Composable
private fun RoomLocalPreview(world: World, viewModel: RoomSessionViewModel, video: RoomVideoUiState, modifier: Modifier) {
    // Without local video the preview shows the error or "Camera off" and returns before any
    // renderer exists.
    if (!video.localReady) {
        Box(modifier = modifier.background(Color.DarkGray), contentAlignment = Alignment.Center) {
            Text(video.errorMessage ?: roomTr(world, "Camera uit", "Camera off"), color = Color.White)
        }
        return
    }
    val context = LocalContext.current
    // One renderer per placement: the fullscreen and normal layouts call this from different
    // places, so switching between them disposes one renderer and creates another.
    val renderer = remember { SurfaceViewRenderer(context) }
    DisposableEffect(renderer) {
        // The holder callback is registered before the first bind and is given bindLocalRenderer
        // to call on surface changes.
        val holderCallback = RoomVideoSurfaceHolderCallback(renderer, true, viewModel::bindLocalRenderer)
        renderer.holder.addCallback(holderCallback)
        // Binding right away attaches the local track if media already runs.
        viewModel.bindLocalRenderer(renderer)
        // On dispose the disposable gets unbindLocalRenderer, which detaches the track and
        // releases the renderer.
        RoomVideoSurfaceDisposable(renderer, holderCallback, viewModel::unbindLocalRenderer)
    }
    // The factory returns the remembered renderer, so recomposition never builds a second view.
    AndroidView(factory = { renderer }, modifier = modifier)
}

/**
 * A participant's video once it is live, otherwise its placeholder text; remote cards carry a
 * local mute toggle.
 */
@Composable
internal fun VideoParticipantCard(
    world: World,
    participant: VideoParticipantUi,
    localUsername: String,
    modifier: Modifier = Modifier.width(150.dp)
) {
    // The card fetches the shared view model itself, so any caller can place it without passing
    // one.
    val viewModel = roomSessionViewModel()
    // A card counts as local by flag or by matching the local name ignoring case; local cards
    // never show video here.
    val isLocal = participant.isLocal || participant.username.equals(localUsername, ignoreCase = true)
    Column(modifier = modifier.padding(2.dp)) {
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f).background(Color.Black), contentAlignment = Alignment.Center) {
            if (!isLocal && videoParticipantHasLiveVideo(participant)) {
                val context = LocalContext.current
                // Keyed on the username, so a card reused for another user gets a fresh renderer
                // and therefore a fresh slot key.
                val renderer = remember(participant.username) { SurfaceViewRenderer(context) }
                // One slot per card, so two cards of one user never unbind each other.
                val slotKey = "${participant.username.lowercase()}#${System.identityHashCode(renderer)}"
                DisposableEffect(renderer) {
                    val bind: (SurfaceViewRenderer) -> Unit = { viewModel.bindRemoteRenderer(participant.username, slotKey, it) }
                    val holderCallback = VideoRendererHolderCallback(bind, renderer)
                    renderer.holder.addCallback(holderCallback)
                    // The first bind happens at once; the holder callback covers later surface
                    // recreation.
                    bind(renderer)
                    // On dispose the slot is unbound with the renderer it was bound with.
                    VideoRendererDisposableEffect(renderer, holderCallback) { viewModel.unbindRemoteRenderer(slotKey, it) }
                }
                AndroidView(factory = { renderer }, modifier = Modifier.fillMaxSize())
            } else {
                Text(
                    participant.placeholderText ?: when (participant.connectionState) {
                        VideoParticipantConnectionState.CONNECTING -> roomTr(world, "Verbinden...", "Connecting...")
                        else -> roomTr(world, "Geen video", "No video")
                    },
                    color = Color.White
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(participant.username, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
            if (!isLocal) {
                // The mute is local playback only; the button names the action it performs.
                TextButton(onClick = { viewModel.toggleRemoteAudioMuted(participant.username) }) {
                    Text(if (participant.isMutedLocally) roomTr(world, "Geluid aan", "Unmute") else roomTr(world, "Dempen", "Mute"))
                }
            }
        }
    }
}

/**
 * Video counts as live only when connected and a track is known; a connecting peer with hasVideo
 * shows "Connecting..." instead.
 */
internal fun videoParticipantHasLiveVideo(p: VideoParticipantUi): Boolean =
    p.connectionState == VideoParticipantConnectionState.CONNECTED && (p.hasVideo || p.isVideoReady)
