package com.example.squarechatmobile

import com.example.squarechatmobile.data.UpdateInfo

/**
 * The download flags and the optional status, error and APK path start empty, and the copies made
 * during a download fill them in.
 */
private data class AppUpdateDialogState(
    val title: String,
    val message: String,
    val localVersionName: String,
    val remoteInfo: UpdateInfo,
    val changelog: List<String>,
    val isDownloading: Boolean = false,
    val downloadFinished: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val downloadedApkPath: String? = null
)
