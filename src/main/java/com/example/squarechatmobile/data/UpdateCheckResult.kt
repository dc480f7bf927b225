/*
 * Models the three outcomes of an update check: already current, a newer remote version, or an
 * error message.
 */
package com.example.squarechatmobile.data

sealed class UpdateCheckResult {
    data class UpToDate(
        val localVersionCode: Long,
        val localVersionName: String,
        val remoteVersionCode: Long,
        val remoteVersionName: String
    ) : UpdateCheckResult()

    /**
     * Carries the whole remote manifest info rather than only its version fields.
     */
    data class UpdateAvailable(
        val localVersionCode: Long,
        val localVersionName: String,
        val remoteInfo: UpdateInfo
    ) : UpdateCheckResult()

    data class Error(val message: String) : UpdateCheckResult()
}
