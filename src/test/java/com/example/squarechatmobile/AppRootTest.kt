/*
 * Robolectric UI tests that drive MainActivity's Compose screens by their visible text while
 * StubServer answers the app's calls. AppRootBase wraps the compose rule in an outer rule that
 * starts StubServer and runs the subclass's prepare step before the activity launches, so stored
 * sessions and preferences are already in place when the app first reads them. AppRootTest starts
 * logged out, and AppRootLobbyTest first stores the login session of a newly created account.
 * AppRootRulesTest checks route, theme and error-kind functions without launching anything. The
 * tests assert on the screen text, toasts, SessionStore, shared preferences and the intents the
 * activity started.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.example.squarechatmobile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.squarechatmobile.data.AuthCallResult
import com.example.squarechatmobile.data.AuthRepository
import com.example.squarechatmobile.data.PushRegistrationRepository
import com.example.squarechatmobile.data.SessionStore
import com.example.squarechatmobile.push.FcmPushGateway
import com.google.firebase.FirebaseApp
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * The same password is used to create accounts and to log in with them in both UI test classes.
 */
private const val PASSWORD = "Geheim123"

/** Registers a fresh account on the stand-in server with the mailed code. */
internal suspend fun newAccount(): String {
    // A UUID's first 8 characters are hex digits with no dash, so names look like "u" plus 8 hex
    // digits and each call gets a new account.
    val name = "u" + UUID.randomUUID().toString().take(8)
    val email = "$name@mail.example"
    // The email code is requested first because register takes the code StubServer.codeFor gives
    // for that address. Neither result is checked, so a failed registration only shows up at the
    // later login.
    AuthRepository().sendEmailCode(email, "nl")
    AuthRepository().register(name, email, PASSWORD, 30, "man", false, StubServer.codeFor(email), "nl")
    return name
}

/** Launches MainActivity after prepare(), which runs before the launch for each test. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
abstract class AppRootBase {
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The outer statement runs StubServer.start and prepare, then base.evaluate, which launches
     * the activity. With the order reversed, the app would read preferences and the session before
     * prepare had written them.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                StubServer.start()
                // runBlocking bridges the suspend prepare into evaluate, and the method name is
                // passed so subclasses can pick setup by test name.
                runBlocking { prepare(description.methodName) }
                base.evaluate()
            }
        }
    }).around(rule)

    /**
     * By default each test starts with no stored session.
     */
    open suspend fun prepare(test: String) = SessionStore(context).clearSession()

    /**
     * The text may be any part of a node's text, and the test fails if no such node appears within
     * 20 seconds.
     */
    protected fun await(text: String) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), 20_000)
    /**
     * The wait matches a substring, but the click needs exactly one node whose whole text equals
     * the given text.
     */
    protected fun click(text: String) = await(text).let { rule.onNodeWithText(text).performClick() }
    /**
     * performTextInput adds to the text already in the field, which is why j5 uses
     * performTextReplacement to change a filled password.
     */
    protected fun field(label: String, value: String) = rule.onNodeWithText(label).performTextInput(value)
    /**
     * Reads only the first value the session flow emits.
     */
    protected fun session() = runBlocking { SessionStore(context).sessionFlow.first() }
    /**
     * Each call takes the next intent from Robolectric's queue of started activities, so two calls
     * return two different intents.
     */
    protected fun startedIntent(): Intent = shadowOf(rule.activity).nextStartedActivity
}

class AppRootTest : AppRootBase() {
    override suspend fun prepare(test: String) {
        super.prepare(test)
        // Only tests whose names start with "j2" get the DARK theme, and commit writes it
        // synchronously before the activity launches.
        if (test.startsWith("j2")) context.getSharedPreferences("squarechat_ui_prefs", 0).edit().putString("theme_mode", "DARK").commit()
    }

    @Test
    fun j1j3_withoutSessionHomeListsWorldsAndPickingOneOpensItsAuthLanding() {
        await("Nederland")
        click("English")
        await("Welcome to SquareChat")
        rule.onNodeWithContentDescription("Back").performClick()
        await("Nederland")
    }

    @Test
    fun j2_themeFromPrefsCyclesAndSurvivesRecreation() {
        // Each click on the current theme name moves to the next one: DARK, then PASTEL, then
        // LIGHT.
        await("DARK")
        click("DARK")
        await("PASTEL")
        click("PASTEL")
        await("LIGHT")
        assertEquals("LIGHT", context.getSharedPreferences("squarechat_ui_prefs", 0).getString("theme_mode", null))
        // After recreation the LIGHT choice is read back from the preferences.
        rule.activityRule.scenario.recreate()
        await("LIGHT")
    }

    @Test
    fun j4_registerRefusesEmptyFieldsThenCreatesTheAccount() {
        val name = "r" + UUID.randomUUID().toString().take(8)
        click("Nederland")
        click("Registreren")
        // Sending the code with every field empty gives the fill-in-all-fields error.
        click("Stuur code")
        await("Vul alle velden in.")
        field("E-mail", "$name@mail.example")
        click("Stuur code")
        await("Code verstuurd naar")
        field("Gebruikersnaam", name)
        field("Wachtwoord", PASSWORD)
        field("Leeftijd", "30")
        // The code is only available after "Stuur code" has been sent for this address.
        field("Code uit de e-mail", StubServer.codeFor("$name@mail.example"))
        click("Registreren")
        // With every field but the gender filled, the same error appears, so that field is
        // required too.
        await("Vul alle velden in.")
        field("Geslacht", "vrouw")
        click("Registreren")
        // A successful registration opens the login screen for that world and shows the
        // account-created toast.
        await("Inloggen - Nederland")
        assertEquals("Account aangemaakt. Je kunt nu inloggen.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun j5_wrongPasswordShowsServerMessageThenLoginOpensLobby() {
        // The account is made through the repository, so this test does not go through the
        // register screen.
        val name = runBlocking { newAccount() }
        click("English")
        // The first "Log in" opens the login screen, and the one after the fields submits it.
        click("Log in")
        field("Username", name)
        field("Password", "wrong1")
        click("Log in")
        await("Wrong username or password.")
        // The field still holds "wrong1", so its text is replaced rather than added to.
        rule.onNodeWithText("Password").performTextReplacement(PASSWORD)
        click("Log in")
        await("Lobby - English")
        // Logging in from the English landing stores "en" as the session's world.
        assertEquals("en", session().world)
    }

    @Test
    fun j6_passwordResetWithMailedTokenThenNewPasswordLogsIn() {
        val name = runBlocking { newAccount() }
        click("Nederland")
        click("Inloggen")
        click("Wachtwoord vergeten?")
        field("Gebruikersnaam of e-mail", name)
        click("Herstelcode aanvragen")
        await("Resetcode verstuurd")
        field("Gebruikersnaam", name)
        // The reset token is looked up by user name, not by email.
        field("Code uit de e-mail", StubServer.resetTokenFor(name))
        field("Nieuw wachtwoord", "Nieuw12345")
        click("Wachtwoord wijzigen")
        await("Wachtwoord gewijzigd")
        click("Inloggen")
        await("Lobby - Nederland")
    }

    @Test
    fun j20_shareScreenShowsQrAndFiresShareSheets() {
        // The share screen shows a node whose content description is the link, which is how the
        // wait recognises it.
        click("Deel app")
        rule.waitUntilAtLeastOneExists(hasContentDescription("https://updates.example/mobile/android/"), 20_000)
        click("Deel link")
        // The chooser wraps an inner intent that carries only the link, while the share screen's
        // "Deel app" adds the app name in front of it.
        val link = startedIntent()
        assertEquals(Intent.ACTION_CHOOSER, link.action)
        assertEquals("https://updates.example/mobile/android/", link.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        click("Deel app")
        val app = startedIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("SquareChat Mobile: https://updates.example/mobile/android/", app.getStringExtra(Intent.EXTRA_TEXT))
        rule.onNodeWithContentDescription("Back").performClick()
        await("Nederland")
    }
}

/** Each test starts with a stored NL session of a fresh account (a bogus token for "Invalid" tests). */
class AppRootLobbyTest : AppRootBase() {
    /**
     * Set in prepare before launch and read by j17 to match the registered push user.
     */
    private lateinit var user: String

    override suspend fun prepare(test: String) {
        super.prepare(test)
        // Firebase is initialised only for tests whose names contain "Push".
        if (test.contains("Push")) FirebaseApp.initializeApp(context)
        user = newAccount()
        // A failed login makes this cast throw, which fails the test before the activity starts.
        val login = (AuthRepository().login(user, PASSWORD, "nl") as AuthCallResult.Success).data
        // Tests whose names contain "Invalid" store the real login with its token replaced, so the
        // app hits a server rejection on start.
        SessionStore(context).saveLoginSession(if (test.contains("Invalid")) login.copy(token = "bogus") else login, "nl")
    }

    @Test
    fun j1j7_storedSessionOpensLobbyWithItsWorldsRooms() {
        await("Lobby - Nederland")
        await("Tienerhoek")
        await("/15")
    }

    @Test
    fun j7_InvalidTokenLogsOutWithTheServerMessage() {
        await("Welkom bij SquareChat")
        // The server's message is shown as a toast and the stored session is cleared.
        assertEquals("Ongeldig token. Log opnieuw in.", ShadowToast.getTextOfLatestToast())
        assertFalse(session().isLoggedIn)
    }

    @Test
    fun j3_worldSwitchStoresTheWorld() {
        await("Lobby - Nederland")
        click("English")
        await("Music")
        assertEquals("en", session().world)
    }

    @Test
    fun j8_roomTapJoinsAndOpensTheRoom() {
        click("Tienerhoek")
        await("Verlaten")
        // Once the room is open, no lobby title remains in the tree.
        assertEquals(0, rule.onAllNodes(hasText("Lobby - Nederland")).fetchSemanticsNodes().size)
    }

    @Test
    fun j15_leavingTheRoomReturnsToTheLobbyOfItsWorld() {
        click("Lounge")
        await("Verlaten")
        click("Verlaten")
        await("Lobby - Nederland")
    }

    @Test
    fun j16_logoutFromLobbyClearsSessionAndOpensAuthLanding() {
        await("Lobby - Nederland")
        click("Uitloggen")
        await("Welkom bij SquareChat")
        assertEquals("Uitgelogd.", ShadowToast.getTextOfLatestToast())
        assertFalse(session().isLoggedIn)
    }

    @Test
    fun j16_logoutFromRoomClearsSessionAndOpensAuthLanding() {
        click("Lounge")
        await("Verlaten")
        click("Uitloggen")
        await("Welkom bij SquareChat")
        assertFalse(session().isLoggedIn)
    }

    @Test
    fun j17_PushRegisteredAndNotificationPermissionAskedOnce() {
        val prefs = context.getSharedPreferences("squarechat_push_prefs", 0)
        // Push registration finishes some time after launch, so the test polls until the push
        // preferences hold this user.
        rule.waitUntil(20_000) { prefs.getString("last_registered_username", null) == user }
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
        assertTrue(PushRegistrationRepository(context, FcmPushGateway(context)).wasNotificationPermissionPrompted())
        rule.activityRule.scenario.recreate()
        await("Lobby - Nederland")
        // The recreated activity asks for no permission because the earlier prompt was recorded.
        assertNull(shadowOf(rule.activity).lastRequestedPermission)
    }

    @Test
    fun j19_updateDialogDownloadsOnWifiAndInstallsThroughFileProvider() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // Marking the active network as Wi-Fi makes isWifiConnected return true for the download.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        await("Nieuwe versie")
        await("Verbeterde stabiliteit")
        click("Downloaden")
        await("Installeren")
        click("Installeren")
        val install = startedIntent()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent points at the APK through the FileProvider authority rather than a
        // file path.
        assertEquals("com.example.squarechatmobile.fileprovider", install.data!!.authority)
    }
}

/**
 * Plain JUnit with no activity; it checks pure functions only.
 */
class AppRootRulesTest {
    @Test
    fun everyScreenRoundTripsThroughItsRouteAndUnknownRoutesOpenTheSplash() {
        // Six per-world screens for every World entry, plus Home and ShareQr.
        val screens = World.entries.flatMap {
            listOf(Screen.Splash(it), Screen.AuthLanding(it), Screen.Login(it), Screen.Register(it), Screen.Lobby(it), Screen.Room(it))
        } + Screen.Home + Screen.ShareQr
        // Each screen must come back equal after conversion to a route and back.
        screens.forEach { assertEquals(it, screenOf(routeOf(it))) }
        // An unknown route falls back to the NL splash, and an unknown theme name falls back to
        // LIGHT.
        assertEquals(Screen.Splash(World.NL), screenOf("elsewhere"))
        assertEquals(ThemeMode.LIGHT, themeModeFromPrefs("purple"))
    }

    @Test
    fun authErrorsAreToldApartFromOtherRoomErrors() {
        // The not-logged-in and banned messages call for an auth reset, but a full room does not.
        assertTrue(roomFatalNeedsAuthReset(roomServerMessageToFatalKind("Niet ingelogd: geen sessietoken.")))
        assertTrue(roomFatalNeedsAuthReset(roomServerMessageToFatalKind("Je bent permanent verbannen.")))
        assertFalse(roomFatalNeedsAuthReset(roomServerMessageToFatalKind("Deze room is vol.")))
    }
}
