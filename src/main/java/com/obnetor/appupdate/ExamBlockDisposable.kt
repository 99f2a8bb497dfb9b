/*
 * A Compose disposal hook: when its effect leaves composition, it calls the callback once with the
 * Exam reason and false.
 */
package com.obnetor.appupdate

import androidx.compose.runtime.DisposableEffectResult

import com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason

internal class ExamBlockDisposable(
    private val callback: (AdPresentationBlockReason, Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        callback(AdPresentationBlockReason.Exam, false)
    }
}
