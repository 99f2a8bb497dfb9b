/*
 * Wraps PlayViewModel.setDanmakuColor as a callback that passes on its String argument.
 */
package com.obnetor.xfdm.feature.play

private class SetDanmakuColorRef(private val receiver: PlayViewModel) : (String) -> Unit {
  override fun invoke(p1: String) {
    receiver.setDanmakuColor(p1)
  }
}
