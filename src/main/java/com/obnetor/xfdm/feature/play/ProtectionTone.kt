package com.obnetor.xfdm.feature.play

/**
 * Private to this file; no other file can reference these tones.
 */
private enum class ProtectionTone {
    Brand,
    Warning,
}
