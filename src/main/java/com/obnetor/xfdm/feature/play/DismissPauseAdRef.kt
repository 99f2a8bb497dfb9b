/*
 * Wraps PlayAdvertisingViewModel.dismissPauseAd as a no-argument callback that returns nothing.
 */
package com.obnetor.xfdm.feature.play

private class DismissPauseAdRef(private val receiver: PlayAdvertisingViewModel) : () -> Unit {
  override fun invoke() {
    receiver.dismissPauseAd()
  }
}
