/*
 * Wraps the view model's danmaku text size setter as a function value, passing the chosen size
 * unchanged.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.core.datastore.XfdmDanmakuTextSize

internal class SetDanmakuTextSizeRef(
    private val viewModel: PlayViewModel,
) : (XfdmDanmakuTextSize) -> Unit {
    override fun invoke(size: XfdmDanmakuTextSize) {
        viewModel.setDanmakuTextSize(size)
    }
}
