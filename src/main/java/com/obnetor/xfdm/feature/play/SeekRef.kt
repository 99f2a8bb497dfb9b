/*
 * Wraps PlayCastViewModel.seek as a callback that passes on its Long argument.
 */
package com.obnetor.xfdm.feature.play

private class SeekRef(private val receiver: PlayCastViewModel) : (Long) -> Unit {
  override fun invoke(p1: Long) {
    receiver.seek(p1)
  }
}
