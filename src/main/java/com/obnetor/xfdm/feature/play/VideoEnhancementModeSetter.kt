/*
 * Passes the chosen XfdmVideoEnhancementMode unchanged to setVideoEnhancementMode on the held view
 * model, adding no logic of its own.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.core.datastore.XfdmVideoEnhancementMode

class VideoEnhancementModeSetter(
    private val viewModel: PlayViewModel
) : (XfdmVideoEnhancementMode) -> Unit {
    override fun invoke(mode: XfdmVideoEnhancementMode) = viewModel.setVideoEnhancementMode(mode)
}
