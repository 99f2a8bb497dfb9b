/*
 * Wraps the view model's danmaku display area setter as a function value, passing the chosen area
 * unchanged.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.core.datastore.XfdmDanmakuDisplayArea

internal class SetDanmakuDisplayAreaRef(
    private val viewModel: PlayViewModel,
) : (XfdmDanmakuDisplayArea) -> Unit {
    override fun invoke(area: XfdmDanmakuDisplayArea) {
        viewModel.setDanmakuDisplayArea(area)
    }
}
