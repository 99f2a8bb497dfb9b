/*
 * Lists the three resampling kernels available for scaling to the viewport.
 */
package com.obnetor.xfdm.core.media.player

enum class ViewportResampleKernel {
    LanczosSharp,
    LanczosSeparable,
    Bilinear
}
