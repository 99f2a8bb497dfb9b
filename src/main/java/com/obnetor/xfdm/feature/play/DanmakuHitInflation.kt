package com.obnetor.xfdm.feature.play

/**
 * 弹幕命中区膨胀边距（dp）。
 *
 * - [inflateXDp] 左右同膨胀宽（dp）
 * - [inflateYDp] 上下同膨胀高（dp）
 */
internal data class DanmakuHitInflation(
    /** 左右同膨胀宽（dp）。 */
    val inflateXDp: Float,
    /** 上下同膨胀高（dp）。 */
    val inflateYDp: Float,
) {
    /**
     * Inflation is symmetric on each axis; compact gives 16dp left and right and 4dp above and
     * below.
     */
    companion object {
        /** 无膨胀。 */
        val Zero = DanmakuHitInflation(inflateXDp = 0f, inflateYDp = 0f)

        /** 横向 16dp；竖向 Compact 形态 4dp，否则 8dp。 */
        fun createInflation(compact: Boolean): DanmakuHitInflation =
            DanmakuHitInflation(inflateXDp = 16f, inflateYDp = if (compact) 4f else 8f)
    }
}
