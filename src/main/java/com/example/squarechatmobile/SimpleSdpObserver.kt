/*
 * Adapts WebRTC's SdpObserver to optional lambdas, so callers supply only the callbacks they need
 * when creating or setting a session description.
 */
package com.example.squarechatmobile

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class SimpleSdpObserver(
  private val onCreateSuccess: ((SessionDescription?) -> Unit)? = null,
  private val onSetSuccess: (() -> Unit)? = null,
  private val onCreateFailure: ((String?) -> Unit)? = null,
  private val onSetFailure: ((String?) -> Unit)? = null,
) : SdpObserver {
  /**
   * A callback left null makes its event a no-op, failures included.
   */
  override fun onCreateSuccess(sessionDescription: SessionDescription?) {
    onCreateSuccess?.invoke(sessionDescription)
  }

  override fun onSetSuccess() {
    onSetSuccess?.invoke()
  }

  override fun onCreateFailure(error: String?) {
    onCreateFailure?.invoke(error)
  }

  override fun onSetFailure(error: String?) {
    onSetFailure?.invoke(error)
  }
}
