/*
 * Holds one participant's display state for a video call; every field except username has a
 * default, so a username alone gives an idle participant with no video or audio ready.
 */
package com.example.squarechatmobile

data class VideoParticipantUi(
  val username: String,
  val isLocal: Boolean = false,
  val isActiveSpeaker: Boolean = false,
  val hasVideo: Boolean = false,
  val isVideoReady: Boolean = false,
  val isAudioReady: Boolean = false,
  val isRendererBound: Boolean = false,
  val isMutedLocally: Boolean = false,
  val connectionState: VideoParticipantConnectionState = VideoParticipantConnectionState.IDLE,
  val placeholderText: String? = null,
)
