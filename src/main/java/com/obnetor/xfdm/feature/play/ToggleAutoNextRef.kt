/*
 * Wraps the view model's auto-next toggle as a function value that takes no arguments.
 */
package com.obnetor.xfdm.feature.play

internal class ToggleAutoNextRef(
    private val viewModel: PlayViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleAutoNext()
    }
}
