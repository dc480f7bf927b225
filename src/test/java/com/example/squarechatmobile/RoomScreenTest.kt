/*
 * Drives the room screen end to end: one user works the real RoomScreen composed into
 * MainActivity, while every other user is a RoomSessionViewModel bound straight to the same room
 * on the StubServer process. Steps go through visible text, and outcomes are read from the screen
 * or from the view models' uiState. The screen's leave and auth-lost callbacks only bump left and
 * authLost, which the exit tests check.
 */
package com.example.squarechatmobile

import android.app.Application
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.squarechatmobile.data.AuthCallResult
import com.example.squarechatmobile.data.AuthRepository
import com.example.squarechatmobile.data.FatalRoomExitKind
import com.example.squarechatmobile.data.JoinRoomResult
import com.example.squarechatmobile.data.RoomRepository
import com.example.squarechatmobile.data.SessionData
import com.example.squarechatmobile.ui.theme.SquareChatMobileTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Room screen against the stand-in server; other users are their own RoomSessionViewModels. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class RoomScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val others = mutableListOf<RoomSessionViewModel>()
    /**
     * Counts leave callbacks from RoomScreen, while authLost counts its lost-session callbacks;
     * each exit test expects one of the two at 1 and the other at 0.
     */
    private var left = 0
    private var authLost = 0

    @Before fun start() = StubServer.start()

    @After fun stop() = others.forEach { it.leaveRoomByUser() }

    /**
     * A refused login fails the test at the Success cast; a null ghost flag counts as false.
     */
    private fun login(name: String, password: String = "Geheim123", world: String = "nl") = runBlocking {
        val r = (AuthRepository().login(name, password, world) as AuthCallResult.Success).data
        SessionData(r.token, r.username, r.role, r.audience, world, r.presenceMode, r.ghost == true, true)
    }

    private fun account() = login(runBlocking { newAccount() })

    /**
     * setContent must run on the UI thread; of the three callbacks, only the first and third are
     * counted.
     */
    private fun open(user: SessionData, world: World = World.NL, roomId: String = "nl-lounge") = rule.runOnUiThread {
        rule.activity.setContent {
            SquareChatMobileTheme { RoomScreen(world, user, roomId, "Lounge", "Lounge", { left++ }, {}, { authLost++ }) }
        }
    }

    /**
     * Binds with camera and microphone not granted, and records the view model in others so stop
     * can leave it.
     */
    private fun join(user: SessionData, world: World = World.NL, roomId: String = "nl-lounge") =
        RoomSessionViewModel(ApplicationProvider.getApplicationContext<Application>()).also {
            it.bindRoom(world, user, roomId, "Lounge", "Lounge", false)
            others += it
        }

    /** Socket replies are posted to the main looper, which only runs while the rule idles. */
    private fun until(check: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); check() }
    /**
     * Matches by substring, so a list entry or a longer status line still counts; gives up after
     * 20 seconds.
     */
    private fun await(text: String) = until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun sees(vm: RoomSessionViewModel, user: SessionData) = vm.uiState.value.roomUsers.any { it.username == user.username }

    /** Lets the view model's 1.5 s navigation delay pass on the paused main looper. */
    private fun afterExitDelay() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * a is on screen, while b and c are view models; both must list a before a chats, and c must
     * never receive the private text sent to b.
     */
    @Test
    fun j9j10j11j15_joinChatPrivateMessageAndLeave() {
        val (a, b, c) = listOf(account(), account(), account())
        open(a)
        val vmB = join(b)
        val vmC = join(c)
        await("${b.username} · man")
        await("Verbonden met room")
        until { sees(vmB, a) && sees(vmC, a) }

        type("Bericht", "hallo allemaal")
        click("Verstuur")
        until { vmB.uiState.value.roomMessages.any { it.from == a.username && it.text == "hallo allemaal" } }

        // Tapping b's entry opens a private field labelled with b's name.
        click("${b.username} · man")
        type("Privé aan ${b.username}", "alleen voor jou")
        click("Privé")
        await("Privébericht verzonden naar ${b.username}.")
        until { vmB.uiState.value.roomMessages.any { it.isPrivate && it.text == "alleen voor jou" } }
        assertTrue(vmC.uiState.value.roomMessages.none { it.text == "alleen voor jou" })

        vmB.leaveRoomByUser()
        await("${b.username} is nu niet zichtbaar in de online-lijst.")

        // Leaving through the screen fires the leave callback once and drops a from c's online
        // list.
        click("Verlaten")
        until { left == 1 && !sees(vmC, a) }
    }

    /**
     * beheerder is a ghost moderator, so sending from the screen yields the refusal instead of a
     * message.
     */
    @Test
    fun j10_ghostCannotChat() {
        open(login("beheerder", "Beheerder123"))
        await("Verbonden met room")
        type("Bericht", "boe")
        click("Verstuur")
        await("Ghost-mod kan niet chatten.")
    }

    /**
     * After a kick with reason spam, the target's fatal message ends in that reason; the same view
     * model is then bound again for the ban, after which a fresh login is refused.
     */
    @Test
    fun j12_moderatorKicksThenBansPermanently() {
        val target = account()
        open(login("moderator", "Moderator123"))
        val vm = join(target)
        await("${target.username} · man")
        click("${target.username} · man")
        type("Reden", "spam")
        click("Kick")
        click("Ja")
        until { vm.uiState.value.fatalRoomExitKind == FatalRoomExitKind.KICK }
        assertEquals("Je bent uit de room gezet: spam", vm.uiState.value.fatalRoomMessage)
        await("${target.username} is uit de room verwijderd.")

        vm.leaveRoomByUser()
        vm.bindRoom(World.NL, target, "nl-lounge", "Lounge", "Lounge", false)
        await("${target.username} · man")
        click("Ban")
        click("Ja")
        until { vm.uiState.value.fatalRoomExitKind == FatalRoomExitKind.BAN }
        await("${target.username} is permanent verbannen.")
        val again = runBlocking { AuthRepository().login(target.username!!, "Geheim123", "nl") }
        assertEquals("Je bent permanent verbannen.", (again as AuthCallResult.Error).message)
    }

    /**
     * Purge + lock must close the room for the joined view model and make a later direct joinRoom
     * fail with the lock message.
     */
    @Test
    fun j12_purgeAndLockPutsEveryoneOutAndRefusesThem() {
        val user = login(runBlocking { newAccount() }, world = "en")
        open(login("moderator", "Moderator123", "en"), World.EN, "en-lounge")
        val vm = join(user, World.EN, "en-lounge")
        await("${user.username} · man")
        click("Purge + lock")
        click("Yes")
        await("Room was purged and temporarily locked.")
        until { vm.uiState.value.fatalRoomExitKind == FatalRoomExitKind.ROOM_CLOSED }
        val again = runBlocking { RoomRepository().joinRoom(user.token!!, "en", "en-lounge") }
        assertEquals("This room is temporarily locked.", (again as JoinRoomResult.Error).message)
    }

    @Test
    fun j13_kickedUserLeavesTheRoom() {
        val user = account()
        open(user)
        // The moderator view model first waits to see the user, then kicks with an empty reason,
        // so the message has no reason suffix.
        join(login("moderator", "Moderator123")).also { mod -> until { sees(mod, user) } }.modKickUser(user.username!!, "")
        await("Je bent uit de room gezet.")
        // The screen only leaves after its exit delay, so the paused looper is advanced before
        // left can reach 1.
        afterExitDelay()
        until { left == 1 }
        assertEquals("Je bent uit de room gezet.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, authLost)
    }

    /**
     * Joining with a second login of the same account replaces the screen's session, which must go
     * to the auth-lost callback, not the leave callback.
     */
    @Test
    fun j13_replacedSessionGoesBackToLogin() {
        val user = account()
        open(user)
        await("Verbonden met room")
        join(login(user.username!!))
        await("Sessie vervangen")
        afterExitDelay()
        until { authLost == 1 }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sessie vervangen"))
        assertEquals(0, left)
    }
}
