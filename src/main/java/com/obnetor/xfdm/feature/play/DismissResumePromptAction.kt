/*
 * Takes no argument and forwards each call to dismissResumePrompt on the view model.
 */
package com.obnetor.xfdm.feature.play

class DismissResumePromptAction(
    private val viewModel: PlayViewModel
) : () -> Unit {
    override fun invoke() = viewModel.dismissResumePrompt()
}
