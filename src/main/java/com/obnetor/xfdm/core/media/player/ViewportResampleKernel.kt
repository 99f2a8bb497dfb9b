package com.obnetor.xfdm.core.media.player

/**
 * Resampling kernel choices for scaling frames to the viewport.
 */
internal enum class ViewportResampleKernel {
    LanczosSharp,
    LanczosSeparable,
    Bilinear
}
