/*
 * Push sync outcome: four message-free states as singletons, plus an Error carrying a message.
 */
package com.example.squarechatmobile.data

sealed class PushSyncResult {
    data object Registered : PushSyncResult()
    data object AlreadyRegistered : PushSyncResult()
    data object Skipped : PushSyncResult()
    data object NotConfigured : PushSyncResult()
    data class Error(val message: String) : PushSyncResult()
}
