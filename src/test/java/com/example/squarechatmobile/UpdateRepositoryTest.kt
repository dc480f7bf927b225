/*
 * Tests the update path against the updates host that StubServer serves: UpdateChecker reads the
 * manifest and compares its appId and channel with the app, downloadUpdateApk only downloads on
 * Wi-Fi and moves the dialog state forward, and UpdateRepository.downloadApk checks the file's
 * SHA-256. The network type is set through Robolectric shadows before each download.
 */
package com.example.squarechatmobile

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.squarechatmobile.data.ApkDownloadResult
import com.example.squarechatmobile.data.UpdateCheckResult
import com.example.squarechatmobile.data.UpdateChecker
import com.example.squarechatmobile.data.UpdateFetchResult
import com.example.squarechatmobile.data.UpdateInfo
import com.example.squarechatmobile.data.UpdateRepository
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** J19: manifest check, Wi-Fi rule and verified download against the stand-in updates host. */
@RunWith(AndroidJUnit4::class)
class UpdateRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = UpdateRepository()
    /**
     * Folder in the app cache where downloaded APKs are expected.
     */
    private val updatesDir get() = File(context.cacheDir, "updates")

    @Before
    fun startServer() = StubServer.start()

    /**
     * Gives the active network only the given transport, so the download code sees Wi-Fi or
     * cellular.
     */
    private fun setTransport(transport: Int) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * Fails the test at the cast unless the check reports an available update.
     */
    private fun availableUpdate(): UpdateInfo = runBlocking {
        (UpdateChecker(context).check() as UpdateCheckResult.UpdateAvailable).remoteInfo
    }

    /**
     * A missing title or message becomes empty text.
     */
    private fun dialogState(info: UpdateInfo) =
        AppUpdateDialogState(info.title.orEmpty(), info.message.orEmpty(), "1.0", info, info.changelog)

    @Test
    fun checkFindsUpdateAndDownloadsVerifiedApkOnWifi() = runBlocking {
        val info = availableUpdate()
        assertEquals(context.packageName, info.appId)
        assertEquals(2L, info.versionCode)
        assertEquals(listOf("Verbeterde stabiliteit", "Kleine fixes"), info.changelog)

        setTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val state = mutableStateOf<AppUpdateDialogState?>(dialogState(info))
        // The dialog state is passed both as a value and as its holder, and the test reads the
        // holder afterwards.
        downloadUpdateApk(repository, context, World.EN, state.value!!, state)

        val done = state.value!!
        assertTrue(done.isReadyToInstall)
        assertEquals(null, done.errorText)
        val file = File(done.apkPath!!)
        assertEquals(updatesDir, file.parentFile)
        // Recomputes the digest as lowercase hex, two characters per byte: byte 10 becomes 0a and
        // byte -1 becomes ff, 64 characters in all.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(info.sha256, sha256)
    }

    @Test
    fun foreignAppIdWrongChannelAndMissingManifestAreErrors() = runBlocking {
        val otherApp = "com.example.otherapp"
        // The other package is installed so package lookups for it succeed, and the wrapper
        // reports it as the app, making the manifest's appId differ.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = otherApp })
        val foreign = object : ContextWrapper(context) {
            override fun getPackageName() = otherApp
        }
        assertEquals(
            UpdateCheckResult.Error("Manifest appId komt niet overeen met app package."),
            UpdateChecker(foreign).check()
        )
        assertEquals(
            UpdateCheckResult.Error("Manifest channel komt niet overeen."),
            UpdateChecker(context).check(expectedChannel = "beta")
        )
        // A manifest URL the host does not have yields the HTTP status in the error.
        val missing = repository.fetchLatestManifest("https://updates.example/mobile/android/missing.json")
        assertEquals(UpdateFetchResult.Error("Update-informatie ophalen mislukt (HTTP 404)."), missing)
    }

    @Test
    fun downloadIsRefusedWithoutWifi() = runBlocking {
        val info = availableUpdate()
        // On cellular the download is refused up front: the error is shown, nothing is
        // downloading, and no APK file exists.
        setTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        val state = mutableStateOf<AppUpdateDialogState?>(dialogState(info))
        downloadUpdateApk(repository, context, World.NL, state.value!!, state)

        assertEquals("Downloaden mag alleen via wifi.", state.value!!.errorText)
        assertFalse(state.value!!.isDownloading)
        assertFalse(File(updatesDir, "squarechat-2.apk").exists())
    }

    @Test
    fun checksumMismatchDeletesTheFile() = runBlocking {
        // The file cannot match this digest, so the repository reports a mismatch and removes what
        // it downloaded.
        val info = availableUpdate().copy(sha256 = "0".repeat(64))
        val result = repository.downloadApk(context, info)

        assertEquals(ApkDownloadResult.Error("APK-controle mislukt: SHA-256 komt niet overeen."), result)
        assertFalse(File(updatesDir, "squarechat-2.apk").exists())
    }
}
