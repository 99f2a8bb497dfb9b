/*
 * Wraps PlayViewModel.onEpisodeEnded as a no-argument callback that returns nothing.
 */
package com.obnetor.xfdm.feature.play

private class OnEpisodeEndedRef(private val receiver: PlayViewModel) : () -> Unit {
  override fun invoke() {
    receiver.onEpisodeEnded()
  }
}
