/*
 * Outcome of fetching the update manifest: either the parsed info or an error message.
 */
package com.example.squarechatmobile.data

sealed class UpdateFetchResult {
    data class Success(val info: UpdateInfo) : UpdateFetchResult()
    data class Error(val message: String) : UpdateFetchResult()
}
