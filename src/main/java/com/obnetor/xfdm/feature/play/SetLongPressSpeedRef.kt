/*
 * Wraps the view model's long-press speed setter as a function value, passing the chosen speed
 * unchanged.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.core.datastore.XfdmLongPressSpeed

internal class SetLongPressSpeedRef(
    private val viewModel: PlayViewModel,
) : (XfdmLongPressSpeed) -> Unit {
    override fun invoke(speed: XfdmLongPressSpeed) {
        viewModel.setLongPressSpeed(speed)
    }
}
