/*
 * Wraps the view model's danmaku toggle as a function value that takes no arguments.
 */
package com.obnetor.xfdm.feature.play

internal class ToggleDanmakuRef(
    private val viewModel: PlayViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleDanmaku()
    }
}
