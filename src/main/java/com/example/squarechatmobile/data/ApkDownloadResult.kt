/*
 * Carries an APK download outcome: the saved file with its sha256 string, or an error message.
 */
package com.example.squarechatmobile.data

import java.io.File

sealed class ApkDownloadResult {
    data class Success(
        val file: File,
        val sha256: String
    ) : ApkDownloadResult()

    data class Error(
        val message: String
    ) : ApkDownloadResult()
}
