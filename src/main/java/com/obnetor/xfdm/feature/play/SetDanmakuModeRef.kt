/*
 * Wraps PlayViewModel.setDanmakuMode as a callback that passes the chosen DanmakuMode to it as
 * received.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.model.play.DanmakuMode

private class SetDanmakuModeRef(private val receiver: PlayViewModel) : (DanmakuMode) ->
    Unit {
  override fun invoke(p1: DanmakuMode) {
    receiver.setDanmakuMode(p1)
  }
}
