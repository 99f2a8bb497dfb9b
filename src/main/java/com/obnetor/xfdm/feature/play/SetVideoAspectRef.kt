/*
 * Wraps the view model's video aspect setter as a function value, passing the chosen aspect
 * unchanged.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.core.datastore.XfdmVideoAspect

internal class SetVideoAspectRef(
    private val viewModel: PlayViewModel,
) : (XfdmVideoAspect) -> Unit {
    override fun invoke(aspect: XfdmVideoAspect) {
        viewModel.setVideoAspect(aspect)
    }
}
