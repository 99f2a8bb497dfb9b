/*
 * Wraps the view model's chrome visibility setter as a function value that takes a boolean.
 */
package com.obnetor.xfdm.feature.play

internal class SetChromeVisibleRef(
    private val viewModel: PlayViewModel,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        viewModel.setChromeVisible(visible)
    }
}
