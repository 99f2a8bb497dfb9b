/*
 * Wraps the view model's screen lock toggle as a function value that takes no arguments.
 */
package com.obnetor.xfdm.feature.play

internal class ToggleScreenLockRef(
    private val viewModel: PlayViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleScreenLock()
    }
}
