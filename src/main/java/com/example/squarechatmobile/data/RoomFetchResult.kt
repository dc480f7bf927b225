/*
 * Room list fetch outcome: the rooms on success, a message on error.
 */
package com.example.squarechatmobile.data

sealed class RoomFetchResult {
    data class Success(val rooms: List<LiveRoom>) : RoomFetchResult()
    data class Error(val message: String) : RoomFetchResult()
}
