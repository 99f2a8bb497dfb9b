/*
 * Wraps PlayCastViewModel.selectDevice as a callback that passes on its String and Long arguments.
 */
package com.obnetor.xfdm.feature.play

private class SelectDeviceRef(private val receiver: PlayCastViewModel) : (String, Long) -> Unit {
  override fun invoke(p1: String, p2: Long) {
    receiver.selectDevice(p1, p2)
  }
}
