/*
 * Wraps the view model's per-mode danmaku visibility toggle as a function value that takes one
 * mode.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.model.play.DanmakuMode

internal class ToggleDanmakuModeVisibilityRef(
    private val viewModel: PlayViewModel,
) : (DanmakuMode) -> Unit {
    override fun invoke(mode: DanmakuMode) {
        viewModel.toggleDanmakuModeVisibility(mode)
    }
}
