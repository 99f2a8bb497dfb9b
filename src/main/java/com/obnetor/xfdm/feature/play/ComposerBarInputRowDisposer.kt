/*
 * Hides the software keyboard when a Compose disposable effect is disposed; a null controller
 * makes disposal do nothing.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.SoftwareKeyboardController

class ComposerBarInputRowDisposer(
    private val controller: SoftwareKeyboardController?,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.hide()
    }
}
