/*
 * Join outcome: Success carries a message, room id and name; Error carries only a message.
 */
package com.example.squarechatmobile.data

sealed class JoinRoomResult {
    data class Success(
        val message: String,
        val roomId: String,
        val roomName: String,
    ) : JoinRoomResult()

    data class Error(
        val message: String,
    ) : JoinRoomResult()
}
