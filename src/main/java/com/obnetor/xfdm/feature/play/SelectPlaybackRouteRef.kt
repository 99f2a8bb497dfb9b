/*
 * Wraps the view model's playback route selection as a function value that takes a string.
 */
package com.obnetor.xfdm.feature.play

internal class SelectPlaybackRouteRef(
    private val viewModel: PlayViewModel,
) : (String) -> Unit {
    override fun invoke(route: String) {
        viewModel.selectPlaybackRoute(route)
    }
}
