/*
 * Wraps the view model's chrome toggle as a function value that takes no arguments.
 */
package com.obnetor.xfdm.feature.play

internal class ToggleChromeRef(
    private val viewModel: PlayViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleChrome()
    }
}
