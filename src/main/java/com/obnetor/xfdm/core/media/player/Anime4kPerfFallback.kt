package com.obnetor.xfdm.core.media.player

internal enum class Anime4kPerfFallback {
    None,
    UpscaleM,
    Fast,
    Restore,
}
