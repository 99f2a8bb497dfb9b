/*
 * Wraps the view model's external danmaku toggle as a function value that takes no arguments.
 */
package com.obnetor.xfdm.feature.play

internal class ToggleExternalDanmakuRef(
    private val viewModel: PlayViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleExternalDanmaku()
    }
}
