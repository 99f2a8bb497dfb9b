/*
 * Compose disposal result that passes false to its callback when the effect leaves composition.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.runtime.DisposableEffectResult

private class ClearOnDispose(
    private val onChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onChange(false)
    }
}
