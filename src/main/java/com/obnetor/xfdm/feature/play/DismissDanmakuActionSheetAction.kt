/*
 * Takes no argument and forwards each call to dismissDanmakuActionSheet on the view model.
 */
package com.obnetor.xfdm.feature.play

class DismissDanmakuActionSheetAction(
    private val viewModel: PlayViewModel
) : () -> Unit {
    override fun invoke() = viewModel.dismissDanmakuActionSheet()
}
