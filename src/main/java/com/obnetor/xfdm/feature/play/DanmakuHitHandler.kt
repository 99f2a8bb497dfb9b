/*
 * Relays the hit DanmakuRow and its visible flag, both unchanged, to onDanmakuHit.
 */
package com.obnetor.xfdm.feature.play

import app.brasanex.DanmakuRow

class DanmakuHitHandler(
    private val viewModel: PlayViewModel
) : (DanmakuRow, Boolean) -> Unit {
    override fun invoke(row: DanmakuRow, visible: Boolean) = viewModel.onDanmakuHit(row, visible)
}
