/*
 * Wraps PlayAdvertisingViewModel.onUserPause as a callback that passes on its Long argument.
 */
package com.obnetor.xfdm.feature.play

private class OnUserPauseRef(private val receiver: PlayAdvertisingViewModel) : (Long) -> Unit {
  override fun invoke(p1: Long) {
    receiver.onUserPause(p1)
  }
}
