/*
 * Wraps the view model's landscape chrome hint dismissal as a function value that takes no
 * arguments.
 */
package com.obnetor.xfdm.feature.play

internal class DismissLandscapeChromeHintRef(
    private val viewModel: PlayViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissLandscapeChromeHint()
    }
}
