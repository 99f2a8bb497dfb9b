/*
 * Wraps PlayViewModel.sendDanmaku as a callback that passes on its Long argument.
 */
package com.obnetor.xfdm.feature.play

private class SendDanmakuRef(private val receiver: PlayViewModel) : (Long) -> Unit {
  override fun invoke(p1: Long) {
    receiver.sendDanmaku(p1)
  }
}
