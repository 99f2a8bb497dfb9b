/*
 * Wraps PlayViewModel.retry as a no-argument callback that returns nothing.
 */
package com.obnetor.xfdm.feature.play

private class RetryPlaybackRef(private val receiver: PlayViewModel) : () -> Unit {
  override fun invoke() {
    receiver.retry()
  }
}
