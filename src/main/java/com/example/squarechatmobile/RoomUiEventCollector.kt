/*
 * Acts on one-off room UI events from a flow: it asks for camera and microphone access, shows
 * toasts, and passes leave or re-authentication requests to the given callbacks. Room state and
 * callbacks are fixed when the collector is built, so a new instance is needed to act on current
 * values.
 */
package com.example.squarechatmobile

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlinx.coroutines.flow.FlowCollector

internal class RoomUiEventCollector(
    private val roomVideoPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val joinedRoom: Boolean,
    private val fatalRoomMessage: String?,
    private val context: Context,
    private val activity: ComponentActivity,
    private val onLeave: () -> Unit,
    private val onRequireAuth: () -> Unit
) : FlowCollector<RoomUiEvent> {
    override suspend fun emit(event: RoomUiEvent) {
        when (event) {
            RoomUiEvent.RequestCameraAndMicPermission -> {
                roomVideoPermissionLauncher.launch(
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                )
            }
            is RoomUiEvent.ToastMessage -> {
                // Trimming and lowercasing lets " Not Logged In " match, while the toast still
                // shows the untouched message.
                val msg = event.message.trim().lowercase()
                // While in a room without a fatal error, "not logged in" toasts are suppressed
                if (joinedRoom && fatalRoomMessage == null && (msg.contains("niet ingelogd") || msg.contains("not logged in"))) {
                    return
                }
                Toast.makeText(context, event.message, Toast.LENGTH_LONG).show()
            }
            RoomUiEvent.LeaveRoom -> {
                // Skipped while the activity is being recreated, for example on rotation, so a
                // configuration change does not leave the room.
                if (!activity.isChangingConfigurations) {
                    onLeave()
                }
            }
            RoomUiEvent.RequireAuth -> {
                if (!activity.isChangingConfigurations) {
                    onRequireAuth()
                }
            }
        }
    }

}
