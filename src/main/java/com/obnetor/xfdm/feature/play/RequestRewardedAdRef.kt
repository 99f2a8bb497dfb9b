/*
 * Wraps PlayAdvertisingViewModel.requestRewardedAd as a callback that returns its Boolean result.
 */
package com.obnetor.xfdm.feature.play

private class RequestRewardedAdRef(private val receiver: PlayAdvertisingViewModel) : () -> Boolean {
  override fun invoke(): Boolean {
    return receiver.requestRewardedAd()
  }
}
