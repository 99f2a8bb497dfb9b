/*
 * Compose disposal result that passes false to its callback when disposed.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.runtime.DisposableEffectResult

private class ResetOnDispose(
    private val onChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onChange(false)
    }
}
