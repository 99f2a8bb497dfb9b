/*
 * Enumerates performance fallback levels, None plus three named alternatives.
 */
package com.obnetor.xfdm.core.media.player

enum class Anime4kPerfFallback {
    None,
    UpscaleM,
    Fast,
    Restore,
}
