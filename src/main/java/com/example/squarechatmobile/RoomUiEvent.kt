/*
 * Sealed set of one-shot room screen events: toast, leave, auth, camera-and-mic permission
 * request.
 */
package com.example.squarechatmobile

sealed interface RoomUiEvent {
    data class ToastMessage(val message: String) : RoomUiEvent
    data object LeaveRoom : RoomUiEvent
    data object RequireAuth : RoomUiEvent
    data object RequestCameraAndMicPermission : RoomUiEvent
}
