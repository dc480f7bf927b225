/*
 * Checks room video in three layers: view models of two fresh users and a ghost exchanging video
 * through StubServer; the SquareChatWebRtcController alone with recording callbacks; and a view
 * model answering a raw SquareChatSocketClient whose offer crosses its own. No compose rule is
 * used, so waitUntil idles the main looper itself while polling state.
 */
package com.example.squarechatmobile

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.squarechatmobile.data.AuthCallResult
import com.example.squarechatmobile.data.AuthRepository
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.data.SquareChatSocketClient
import com.example.squarechatmobile.data.WebRtcSessionDescriptionPayload
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J14: video between room users through the stand-in server and the WebRTC stand-in. */
@RunWith(AndroidJUnit4::class)
class RoomVideoTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val auth = AuthRepository()

    private suspend fun login(username: String, password: String): SessionData {
        val r = (auth.login(username, password, "en") as AuthCallResult.Success).data
        return SessionData(r.token, r.username, r.role, r.audience, "EN", r.presenceMode, r.ghost == true, true)
    }

    /**
     * Names get a tail below 1 000 000 from nanoTime, so vida plus 482913 gives vida482913. The
     * sign-up code is read back from the mailbox before registering, and a failed registration
     * fails the check with the result.
     */
    private suspend fun newUser(prefix: String): SessionData {
        val name = prefix + System.nanoTime() % 1_000_000
        val email = "$name@mail.example"
        auth.sendEmailCode(email, "en")
        val registered = auth.register(name, email, "secret1", 30, "vrouw", false, StubServer.codeFor(email), "en")
        check(registered is AuthCallResult.Success) { registered }
        return login(name, "secret1")
    }

    /**
     * Binds to en-music with camera and microphone not granted, so the test must answer each view
     * model's permission prompt itself.
     */
    private fun enterRoom(session: SessionData) = RoomSessionViewModel(app).apply {
        bindRoom(World.EN, session, "en-music", "Muziek", "Music", cameraMicGranted = false)
    }

    /**
     * Polls every 20 ms for up to 20 seconds, idling the main looper on each pass so posted socket
     * replies and timers run; a timeout fails with what.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // The main looper's clock moves with real time, so the view model's timers fire as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            Thread.sleep(20)
        }
    }

    private fun RoomSessionViewModel.remote(name: String?) =
        uiState.value.roomVideoState.remoteParticipants.firstOrNull { it.username.equals(name, ignoreCase = true) }

    private fun RoomSessionViewModel.seesLiveVideoOf(name: String?) =
        remote(name)?.let { it.connectionState == VideoParticipantConnectionState.CONNECTED && it.hasVideo } == true

    @Test
    fun usersExchangeVideoMuteEachOtherAndGhostOnlyWatches() {
        StubServer.start()
        val (a, b, ghostSession) = runBlocking { Triple(newUser("vida"), newUser("vidb"), login("beheerder", "Beheerder123")) }
        val alice = enterRoom(a)
        val bob = enterRoom(b)
        waitUntil("both joined") { alice.uiState.value.joinedRoom && bob.uiState.value.joinedRoom }
        for (vm in listOf(alice, bob)) {
            // Both were bound without permission, so each must have prompted; granting it is what
            // leads to the live video awaited next.
            assertTrue(vm.uiState.value.videoPermissionPrompted)
            vm.onCameraAndMicPermissionResult(true)
        }
        waitUntil("live video both ways") { alice.seesLiveVideoOf(b.username) && bob.seesLiveVideoOf(a.username) }
        assertTrue(alice.uiState.value.roomVideoState.localReady)

        // Muting b is local to alice and shows both on the participant and through the state
        // helper.
        alice.toggleRemoteAudioMuted(b.username!!)
        assertTrue(alice.remote(b.username)!!.isMutedLocally)
        assertTrue(alice.uiState.value.roomVideoState.isRemoteMutedLocally(b.username))

        // The ghost joins last: it sees both videos but has no local media, and alice sees it
        // connected with no video.
        val ghost = enterRoom(ghostSession)
        waitUntil("ghost sees both") { ghost.seesLiveVideoOf(a.username) && ghost.seesLiveVideoOf(b.username) }
        assertFalse(ghost.uiState.value.roomVideoState.localReady)
        waitUntil("ghost connected without video") {
            alice.remote("beheerder")?.connectionState == VideoParticipantConnectionState.CONNECTED
        }
        assertFalse(alice.remote("beheerder")!!.hasVideo)
        listOf(alice, bob, ghost).forEach { it.leaveRoomByUser() }
    }

    @Test
    fun controllerDropsLeftPeerAndIgnoresAnswerFromUnknownPeer() {
        // The controller is driven directly; only state updates and offer recipients are recorded,
        // and the other two callbacks are ignored.
        val controller = SquareChatWebRtcController(app)
        var state = RoomVideoUiState()
        val offers = mutableListOf<String>()
        controller.setLocalUsername("me")
        controller.setCallbacks({ state = it }, { to, _ -> offers += to }, { _, _ -> }, { _, _ -> })
        controller.onPeerReady("bob", shouldCreateOffer = true)
        // Offer creation is posted to the main looper, so the looper is idled before asserting the
        // offer to bob.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("bob"), offers)
        assertEquals(listOf("bob"), state.participants.map { it.username })

        // An answer from carol, who was never readied, changes nothing: bob stays CONNECTING.
        controller.onAnswer(WebRtcSessionDescriptionPayload("carol", "me", "answer", "v=0"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("bob"), state.participants.map { it.username })
        assertEquals(VideoParticipantConnectionState.CONNECTING, state.participants.single().connectionState)

        // Bob in another case still removes bob, and the state update is visible without idling
        // the looper.
        controller.onPeerLeft("Bob")
        assertTrue(state.participants.isEmpty())
    }

    @Test
    fun aFreshBindingAnswersTheCrossingOfferOfAPeerWhoseNameSortsFirst() {
        // Both sides offer at once; the name that sorts first keeps its offer, so the view model
        // must still know its own name after bindRoom's teardown in order to give way and answer.
        StubServer.start()
        // vida123 sorts before vidz456 because a comes before z, so first keeps its offer and the
        // view model, bound as second, is the side that must answer.
        val (first, second) = runBlocking { newUser("vida") to newUser("vidz") }
        val peer = SquareChatSocketClient()
        var joined = false
        val readyFrom = mutableListOf<String>()
        val offers = mutableListOf<String>()
        val answers = mutableListOf<String>()
        peer.setWebRtcCallbacks(
            onPeerReady = { name, shouldCreateOffer -> if (shouldCreateOffer) readyFrom += name },
            onOffer = { offers += it.from },
            onAnswer = { answers += it.from }
        )
        // joined guards against joining again if the connect callback reports connected more than
        // once.
        peer.connect("en", { connected, _ ->
            if (connected && !joined) peer.joinRoom(first.username!!, first.token!!, "en-small", first.audience, { _, _ -> joined = true }, {})
        }, {})
        waitUntil("peer joined") { joined }
        peer.joinVideoRoom(first.username)
        val vm = RoomSessionViewModel(app).apply {
            bindRoom(World.EN, second, "en-small", "Kleine kamer", "Small room", cameraMicGranted = true)
        }
        waitUntil("view model ready for video") { readyFrom.isNotEmpty() }
        // The peer has seen the view model's ready; answering with its own ready makes the view
        // model send an offer, which the peer's offer then crosses.
        peer.sendWebRtcReady()
        waitUntil("offer from the view model") { offers.isNotEmpty() }
        peer.sendWebRtcOffer(second.username!!, WebRtcSessionDescriptionPayload(first.username!!, second.username, "offer", "v=0"))
        waitUntil("answer from the view model") { answers.isNotEmpty() }
        vm.leaveRoomByUser()
        peer.disconnect()
    }
}
