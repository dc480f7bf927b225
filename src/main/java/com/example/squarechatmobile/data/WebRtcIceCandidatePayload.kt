/*
 * Carries one WebRTC ICE candidate, with its sender, optional recipient and media-line
 * identifiers.
 */
package com.example.squarechatmobile.data

data class WebRtcIceCandidatePayload(
    val from: String,
    val to: String?,
    val sdpMid: String?,
    val sdpMLineIndex: Int,
    val candidate: String
)
