/*
 * Carries a WebRTC session description's type and SDP text from a sender to an optional recipient.
 */
package com.example.squarechatmobile.data

data class WebRtcSessionDescriptionPayload(
    val from: String,
    val to: String?,
    val type: String,
    val sdp: String
)
