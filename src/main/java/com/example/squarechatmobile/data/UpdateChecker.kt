/*
 * Decides whether a newer build of this app is published. It reads the installed version from the
 * package manager, fetches the remote manifest through UpdateRepository, and rejects manifests
 * whose appId or channel don't match. Only then does it compare version codes. Fetch and
 * validation failures come back as Error values.
 */
package com.example.squarechatmobile.data

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

class UpdateChecker(
    private val context: Context,
    private val repository: UpdateRepository = UpdateRepository()
) {
    suspend fun check(
        manifestUrl: String = "https://updates.example/mobile/android/latest.json",
        expectedChannel: String = "stable"
    ): UpdateCheckResult {
        val local = getInstalledVersion()

        val remote = repository.fetchLatestManifest(manifestUrl)
        val info = when (remote) {
            is UpdateFetchResult.Error -> return UpdateCheckResult.Error(remote.message)
            is UpdateFetchResult.Success -> remote.info
        }

        // Guards against a manifest meant for another package; the Dutch error texts are passed on
        // unchanged.
        if (info.appId != context.packageName) {
            return UpdateCheckResult.Error("Manifest appId komt niet overeen met app package.")
        }
        // Channel matching ignores case, so "Stable" passes for the default "stable".
        if (!info.channel.equals(expectedChannel, ignoreCase = true)) {
            return UpdateCheckResult.Error("Manifest channel komt niet overeen.")
        }

        // The comparison is strictly greater: equal codes (remote 12, local 12) or an older remote
        // give UpToDate.
        return if (info.versionCode > local.versionCode) {
            UpdateCheckResult.UpdateAvailable(
                localVersionCode = local.versionCode,
                localVersionName = local.versionName,
                remoteInfo = info
            )
        } else {
            UpdateCheckResult.UpToDate(
                localVersionCode = local.versionCode,
                localVersionName = local.versionName,
                remoteVersionCode = info.versionCode,
                remoteVersionName = info.versionName
            )
        }
    }

    private fun getInstalledVersion(): InstalledVersion {
        val packageInfo = getPackageInfo()
        // API 28 and later expose the full long version code; older releases only have the int
        // field, which is widened here.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }

        // A null or blank versionName falls back to the code's digits, so version code 42 shows as
        // "42".
        val versionName = packageInfo.versionName?.trim().orEmpty().ifBlank { versionCode.toString() }
        return InstalledVersion(versionCode = versionCode, versionName = versionName)
    }

    private fun getPackageInfo(): PackageInfo {
        // API 33 and later need the PackageInfoFlags overload; flags of 0 ask for no extra package
        // data.
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
    }

    private data class InstalledVersion(
        val versionCode: Long,
        val versionName: String
    )
}
