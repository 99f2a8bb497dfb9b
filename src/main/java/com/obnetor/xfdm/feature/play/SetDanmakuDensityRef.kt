/*
 * Wraps the view model's danmaku density setter as a function value, passing the chosen density
 * unchanged.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.core.datastore.XfdmDanmakuDensity

internal class SetDanmakuDensityRef(
    private val viewModel: PlayViewModel,
) : (XfdmDanmakuDensity) -> Unit {
    override fun invoke(density: XfdmDanmakuDensity) {
        viewModel.setDanmakuDensity(density)
    }
}
