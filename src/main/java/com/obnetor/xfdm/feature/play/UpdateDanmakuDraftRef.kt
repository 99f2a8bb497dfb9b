/*
 * Wraps the view model's danmaku draft update as a function value that takes the draft text.
 */
package com.obnetor.xfdm.feature.play

internal class UpdateDanmakuDraftRef(
    private val viewModel: PlayViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateDanmakuDraft(text)
    }
}
