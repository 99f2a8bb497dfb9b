package com.obnetor.xfdm.feature.play

/**
 * Wraps confirmBrasaNexReroute so the view model can be passed as a callback.
 */
private class ConfirmBrasaNexRerouteRef(private val receiver: PlayViewModel) : () -> Unit {
  override fun invoke() {
    receiver.confirmBrasaNexReroute()
  }
}
