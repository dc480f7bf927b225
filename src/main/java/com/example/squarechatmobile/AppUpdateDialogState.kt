/*
 * Immutable state for an app-update dialog, pairing the local version name with remote update
 * info.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.data.UpdateInfo

/**
 * The defaults describe an idle dialog with no status texts and no APK path.
 */
internal data class AppUpdateDialogState(
    val title: String,
    val message: String,
    val localVersionName: String,
    val remoteInfo: UpdateInfo,
    val changelog: List<String>,
    val isDownloading: Boolean = false,
    val isReadyToInstall: Boolean = false,
    val infoText: String? = null,
    val errorText: String? = null,
    val apkPath: String? = null
)
