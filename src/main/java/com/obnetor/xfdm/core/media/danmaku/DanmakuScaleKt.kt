/*
 * Turns the text-size setting and a speed value into the text scale danmaku are drawn with.
 */
package com.obnetor.xfdm.core.media.danmaku

import com.obnetor.xfdm.core.datastore.XfdmDanmakuTextSize

internal fun XfdmDanmakuTextSize.toScale(): Float = when (this) {
    XfdmDanmakuTextSize.Tiny -> 0.7f
    XfdmDanmakuTextSize.Small -> 0.85f
    XfdmDanmakuTextSize.Normal -> 1.0f
    XfdmDanmakuTextSize.Large -> 1.2f
    XfdmDanmakuTextSize.ExtraLarge -> 1.45f
}

internal fun speedFactor(speed: Float): Float {
    if (!speed.isFinite() || speed <= 0f) return 1f
    // E.g. 600 gives 1.5, 200 gives 0.5 raised to 1, and 1000 gives 2.5 capped at 2; NaN, infinity
    // and non-positive speeds also give 1.
    return (speed / 400f).coerceIn(1f, 2f)
}

internal fun effectiveTextSizeScale(baseScale: Float, speed: Float): Float =
    (baseScale.coerceIn(0.6f, 1.5f) * speedFactor(speed)).coerceIn(0.6f, 2.5f)
