package com.obnetor.xfdm.core.media.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import com.obnetor.xfdm.core.media.PlayerVideoAspectMode

internal fun aspectRatioFor(mode: PlayerVideoAspectMode, sourceRatio: Float): Float {
    // A non-positive source ratio is returned unchanged, even in the 4:3 and 16:9 modes.
    if (sourceRatio <= 0f) return sourceRatio
    return when (mode) {
        PlayerVideoAspectMode.Ratio4x3 -> 4f / 3f
        PlayerVideoAspectMode.Ratio16x9 -> 16f / 9f
        // Fill keeps the source ratio. The crop comes from RESIZE_MODE_ZOOM in resizeMode.
        PlayerVideoAspectMode.Original, PlayerVideoAspectMode.Fill -> sourceRatio
    }
}

@OptIn(UnstableApi::class)
internal fun resizeMode(mode: PlayerVideoAspectMode): Int = when (mode) {
    PlayerVideoAspectMode.Fill -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
}

// Per-axis scale factors between two aspect ratios: one axis stays at 1, the other gets the ratio
// between them; 1 on both axes when either ratio is non-positive or they are equal.
internal fun fitRatios(refAspect: Float, candAspect: Float): Pair<Float, Float> {
    return when {
        refAspect <= 0f || candAspect <= 0f -> 1f to 1f
        // Example: ref 16/9 and cand 4/3 give (1, 1.333).
        refAspect > candAspect -> 1f to (refAspect / candAspect)
        refAspect < candAspect -> (candAspect / refAspect) to 1f
        else -> 1f to 1f
    }
}
