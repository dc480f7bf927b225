/*
 * Runs the update dialog through an APK download. It refuses to start without Wi-Fi, marks the
 * dialog as downloading, then asks the repository for the file described by
 * currentState.remoteInfo. It finally publishes either an install-ready state holding the file
 * path or an error state. Every state it publishes is a copy of the currentState argument, so any
 * field not named in a copy keeps its value from when the call began.
 */
package com.example.squarechatmobile

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.squarechatmobile.data.ApkDownloadResult
import com.example.squarechatmobile.data.UpdateRepository

internal suspend fun downloadUpdateApk(
    updateRepository: UpdateRepository,
    context: Context,
    dialogWorld: World,
    currentState: AppUpdateDialogState,
    updateDialogState: MutableState<AppUpdateDialogState?>
) {
    // The Wi-Fi check runs before any state change, so a refusal leaves the download flags
    // untouched and only swaps infoText for the error message.
    val hasWifi = updateRepository.isWifiConnected(context)
    if (!hasWifi) {
        val message = roomTr(dialogWorld, "Downloaden mag alleen via wifi.", "Downloading is allowed on Wi-Fi only.")
        setUpdateDialogState(updateDialogState, currentState.copy(infoText = null, errorText = message))
        return
    }
    // Published before the suspending download so the dialog shows progress meanwhile; apkPath and
    // isReadyToInstall are reset so no earlier path stays marked as installable.
    setUpdateDialogState(
        updateDialogState,
        currentState.copy(
            isDownloading = true,
            isReadyToInstall = false,
            infoText = roomTr(dialogWorld, "APK wordt gedownload en gecontroleerd...", "Downloading and verifying APK..."),
            errorText = null,
            apkPath = null
        )
    )
    when (val result = updateRepository.downloadApk(context, currentState.remoteInfo)) {
        is ApkDownloadResult.Success -> {
            // The absolute path of the downloaded file is kept in the state for the later
            // installation step.
            setUpdateDialogState(
                updateDialogState,
                currentState.copy(
                    isDownloading = false,
                    isReadyToInstall = true,
                    infoText = roomTr(
                        dialogWorld,
                        "APK is gedownload en gecontroleerd. Bevestig nu de installatie.",
                        "The APK has been downloaded and verified. Confirm the installation now."
                    ),
                    errorText = null,
                    apkPath = result.file.absolutePath
                )
            )
        }

        is ApkDownloadResult.Error -> {
            // The repository's own error message is shown unchanged.
            setUpdateDialogState(
                updateDialogState,
                currentState.copy(
                    isDownloading = false,
                    isReadyToInstall = false,
                    infoText = null,
                    errorText = result.message,
                    apkPath = null
                )
            )
        }
    }
}
