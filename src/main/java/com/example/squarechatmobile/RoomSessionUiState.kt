/*
 * Holds what a room screen shows for one session as one immutable value: connection and join
 * progress, user and message lists, private and moderator notices with error flags, fatal exit
 * details, video state and camera permission flags.
 */
package com.example.squarechatmobile

import com.example.squarechatmobile.data.FatalRoomExitKind

/**
 * Every field has a default, so a no-argument instance is the state before any join completes.
 */
data class RoomSessionUiState(
    val username: String = "",
    val roomId: String = "",
    val roomNameNl: String = "",
    val roomNameEn: String = "",
    val roomDisplayName: String = "",
    val socketConnected: Boolean = false,
    val statusLine: String = "",
    /** Starts true: a new state is busy joining. */
    val joinBusy: Boolean = true,
    val joinedRoom: Boolean = false,
    val roomUsers: List<RoomUiUser> = emptyList(),
    val roomMessages: List<RoomUiMessage> = emptyList(),
    val privateNotice: String? = null,
    val privateNoticeIsError: Boolean = false,
    val modNotice: String? = null,
    val modNoticeIsError: Boolean = false,
    val fatalRoomMessage: String? = null,
    val fatalRoomExitKind: FatalRoomExitKind? = null,
    val roomVideoState: RoomVideoUiState = RoomVideoUiState(),
    val cameraMicGranted: Boolean = false,
    val videoPermissionPrompted: Boolean = false,
)
