package com.obnetor.xfdm.feature.play

/**
 * Visible within the module, so ProtectionPresentation can carry a tone.
 */
internal enum class ProtectionTone {
    Brand,
    Warning,
}
