package com.obnetor.appupdate

import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaInvitePreviewViewModel

/** Loads an invite into the preview view model. */
internal class InviteLoader(private val viewModel: ValraLiaInvitePreviewViewModel) : (String) -> Unit {
    /**
     * Hands the url to the view model unchanged, with no checks here.
     */
    override fun invoke(url: String) {
        viewModel.previewInvite(url)
    }
}
