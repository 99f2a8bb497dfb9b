package com.obnetor.xfdm.feature.play

/**
 * Wraps dismissBrasaNexReroute so the view model can be passed as a callback.
 */
private class DismissBrasaNexRerouteRef(private val receiver: PlayViewModel) : () -> Unit {
  override fun invoke() {
    receiver.dismissBrasaNexReroute()
  }
}
