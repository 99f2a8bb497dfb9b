/*
 * Compose disposal result that, only when enabled, tells the advertising view model the page is
 * hidden and then passes false for that page id to the callback.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.runtime.DisposableEffectResult

private class PageHiddenDisposable(
    private val enabled: Boolean,
    private val model: ProfileAdvertisingViewModel,
    private val pageId: String,
    private val onChanged: (String, Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // When disabled, disposal does nothing; the model is told before the callback runs.
        if (enabled) {
            model.onPageHidden(pageId)
            onChanged(pageId, false)
        }
    }
}
