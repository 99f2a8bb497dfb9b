/*
 * A Compose disposal hook that calls its callback with null, meaning no block reason, when its
 * effect leaves composition.
 */
package com.obnetor.appupdate

import androidx.compose.runtime.DisposableEffectResult

import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason

internal class NullCallbackDisposable(
    private val callback: (AdPresentationBlockReason?) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        callback(null)
    }
}
