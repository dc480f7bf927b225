/*
 * Joins a live room through the repository and opens it on success, while driving the
 * join-in-progress flag, the rooms error and the info message. Both messages are cleared before
 * the request. On an error whose message maps to an auth-reset kind, control passes to
 * onRequireAuth. Any other error is stored as the rooms error and shown in a long toast.
 */
package com.example.squarechatmobile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.squarechatmobile.data.JoinRoomResult
import com.example.squarechatmobile.data.LiveRoom
import com.example.squarechatmobile.data.RoomRepository

internal suspend fun joinRoomAndOpen(
    roomRepository: RoomRepository,
    token: String,
    world: World,
    room: LiveRoom,
    onOpenRoom: (LiveRoom) -> Unit,
    onRequireAuth: (String) -> Unit,
    context: Context,
    joinInProgressState: MutableState<Boolean>,
    roomsErrorState: MutableState<String?>,
    infoMessageState: MutableState<String?>
) {
    setJoinInProgress(joinInProgressState, true)
    setRoomsError(roomsErrorState, null); setInfoMessage(infoMessageState, null)
    val result = roomRepository.joinRoom(token = token, world = roomApiWorldCode(world), roomId = room.id)
    when (result) {
        is JoinRoomResult.Success -> {
            setInfoMessage(infoMessageState, roomTr(world, "Room wordt geopend...", "Opening room..."))
            onOpenRoom(room)
        }
        is JoinRoomResult.Error -> {
            // This path returns early, so it must reset the in-progress flag itself because the
            // reset at the end is skipped.
            if (roomFatalNeedsAuthReset(roomServerMessageToFatalKind(result.message))) {
                setJoinInProgress(joinInProgressState, false)
                onRequireAuth(result.message)
                return
            }
            setRoomsError(roomsErrorState, result.message)
            Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
        }
    }
    // Reached after onOpenRoom on success and after reporting a non-auth error.
    setJoinInProgress(joinInProgressState, false)
}
