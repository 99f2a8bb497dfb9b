/*
 * Wraps PlayCastViewModel.refreshDevices as a no-argument callback that returns nothing.
 */
package com.obnetor.xfdm.feature.play

private class RefreshDevicesRef(private val receiver: PlayCastViewModel) : () -> Unit {
  override fun invoke() {
    receiver.refreshDevices()
  }
}
