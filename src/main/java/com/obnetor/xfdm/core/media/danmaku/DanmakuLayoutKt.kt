/*
 * Geometry helpers for touch hit-testing: sample points across a range, and pick the rectangle
 * whose centre lies nearest a point.
 */
package com.obnetor.xfdm.core.media.danmaku

import android.graphics.RectF

internal fun spreadPositions(center: Float, halfRange: Float): List<Float> {
    if (halfRange <= 0f) return listOf(center)
    val samples = 5
    // Five evenly spaced samples including both ends, e.g. center 100, halfRange 10: step 5 gives
    // 90, 95, 100, 105, 110.
    val step = (halfRange * 2f) / (samples - 1)
    return (0 until samples).map { center - halfRange + it * step }
}

/**
 * An empty map gives null; on equal distances minByOrNull keeps the first entry found.
 */
internal fun Map<Long, RectF>.findNearestKey(
    x: Float,
    y: Float,
): Long? = minByOrNull { (_, rect) ->
    val dx = rect.centerX() - x
    val dy = rect.centerY() - y
    dx * dx + dy * dy
}?.key
