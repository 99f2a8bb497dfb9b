/*
 * Wraps PlayCastViewModel.dismissPicker as a no-argument callback that returns nothing.
 */
package com.obnetor.xfdm.feature.play

private class DismissPickerRef(private val receiver: PlayCastViewModel) : () -> Unit {
  override fun invoke() {
    receiver.dismissPicker()
  }
}
