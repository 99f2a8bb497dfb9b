/*
 * Wraps PlayCastViewModel.resume as a no-argument callback that returns nothing.
 */
package com.obnetor.xfdm.feature.play

private class ResumeRef(private val receiver: PlayCastViewModel) : () -> Unit {
  override fun invoke() {
    receiver.resume()
  }
}
