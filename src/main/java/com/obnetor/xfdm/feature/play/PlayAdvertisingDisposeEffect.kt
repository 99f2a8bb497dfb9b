package com.obnetor.xfdm.feature.play

import androidx.compose.runtime.DisposableEffectResult

private class PlayAdvertisingDisposeEffect(
    private val shown: Boolean,
    private val viewModel: PlayAdvertisingViewModel,
    private val pageId: String,
    private val onOverlayChanged: (String, Boolean) -> Unit,
): DisposableEffectResult{
    override fun dispose() {
        // Only a page that was actually shown reports leaving and hides its overlay when disposed.
        if (shown) {
            viewModel.onPageLeft(pageId)
            onOverlayChanged(pageId, false)
        }
    }
}
