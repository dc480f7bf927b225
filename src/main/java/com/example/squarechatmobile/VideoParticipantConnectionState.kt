/*
 * Connection lifecycle states of one participant in a video call.
 */
package com.example.squarechatmobile

enum class VideoParticipantConnectionState { IDLE, CONNECTING, CONNECTED, DISCONNECTED, FAILED }
