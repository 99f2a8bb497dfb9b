/*
 * Wraps PlayCastViewModel.clearMessage as a no-argument callback that returns nothing.
 */
package com.obnetor.xfdm.feature.play

private class ClearCastMessageRef(private val receiver: PlayCastViewModel) : () -> Unit {
  override fun invoke() {
    receiver.clearMessage()
  }
}
