/*
 * Wraps the view model's external danmaku refresh as a function value that takes no arguments.
 */
package com.obnetor.xfdm.feature.play

internal class RefreshExternalDanmakuRef(
    private val viewModel: PlayViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshExternalDanmaku()
    }
}
