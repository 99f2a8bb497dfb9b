/*
 * Wraps PlayCastViewModel.pause as a no-argument callback that returns nothing.
 */
package com.obnetor.xfdm.feature.play

private class PauseRef(private val receiver: PlayCastViewModel) : () -> Unit {
  override fun invoke() {
    receiver.pause()
  }
}
