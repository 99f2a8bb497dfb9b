/*
 * Wraps PlayAdvertisingViewModel.clearMessage as a no-argument callback that returns nothing.
 */
package com.obnetor.xfdm.feature.play

private class ClearAdMessageRef(private val receiver: PlayAdvertisingViewModel) :
    () -> Unit {
  override fun invoke() {
    receiver.clearMessage()
  }
}
