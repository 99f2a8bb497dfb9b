/*
 * Takes no argument and forwards each call to openDanmakuReportReasons on the view model.
 */
package com.obnetor.xfdm.feature.play

class OpenDanmakuReportReasonsAction(
    private val viewModel: PlayViewModel
) : () -> Unit {
    override fun invoke() = viewModel.openDanmakuReportReasons()
}
