/*
 * Wraps the invite preview view model as a no-argument callback that clears its preview.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaInvitePreviewViewModel

/** Clears the invite preview state. */
internal class InviteReset(private val viewModel: ValraLiaInvitePreviewViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearPreview()
    }
}
