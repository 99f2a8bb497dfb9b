/*
 * Takes no argument and calls blockDanmakuFromActionSheet on the held view model.
 */
package com.obnetor.xfdm.feature.play

class BlockDanmakuAction(
    private val viewModel: PlayViewModel
) : () -> Unit {
    override fun invoke() = viewModel.blockDanmakuFromActionSheet()
}
