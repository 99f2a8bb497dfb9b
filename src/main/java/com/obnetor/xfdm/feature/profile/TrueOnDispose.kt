/*
 * Compose disposal result that passes true to its callback when disposed.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.runtime.DisposableEffectResult

private class TrueOnDispose(
    private val onChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onChange(true)
    }
}
