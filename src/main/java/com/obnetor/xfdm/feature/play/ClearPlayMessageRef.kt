/*
 * Wraps PlayViewModel.clearMessage as a no-argument callback that returns nothing.
 */
package com.obnetor.xfdm.feature.play

private class ClearPlayMessageRef(private val receiver: PlayViewModel) : () -> Unit {
  override fun invoke() {
    receiver.clearMessage()
  }
}
