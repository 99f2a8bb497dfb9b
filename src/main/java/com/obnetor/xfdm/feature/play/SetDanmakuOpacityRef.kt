/*
 * Wraps the view model's danmaku opacity setter as a function value that takes a float.
 */
package com.obnetor.xfdm.feature.play

internal class SetDanmakuOpacityRef(
    private val viewModel: PlayViewModel,
) : (Float) -> Unit {
    override fun invoke(opacity: Float) {
        viewModel.setDanmakuOpacity(opacity)
    }
}
