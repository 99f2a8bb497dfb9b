/*
 * Wraps PlayCastViewModel.openPicker as a no-argument callback that returns nothing.
 */
package com.obnetor.xfdm.feature.play

private class OpenPickerRef(private val receiver: PlayCastViewModel) : () -> Unit {
  override fun invoke() {
    receiver.openPicker()
  }
}
