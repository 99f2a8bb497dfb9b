/*
 * Wraps PlayViewModel.dismissNext as a callback that passes on its Boolean argument.
 */
package com.obnetor.xfdm.feature.play

private class DismissNextRef(private val receiver: PlayViewModel) : (Boolean) -> Unit {
  override fun invoke(p1: Boolean) {
    receiver.dismissNext(p1)
  }
}
