/*
 * Wraps PlayViewModel.toggleAutoPictureInPicture as a no-argument callback that returns nothing.
 */
package com.obnetor.xfdm.feature.play

private class ToggleAutoPictureInPictureRef(private val receiver: PlayViewModel) : () -> Unit {
  override fun invoke() {
    receiver.toggleAutoPictureInPicture()
  }
}
