package com.obnetor.xfdm.feature.play

/**
 * 弹幕命中区膨胀策略。
 */
internal object PlayerHitInflationPolicy {
    /**
     * 根据开关 + 命中段 + 是否 Compact 形态返回膨胀边距。
     *
     * - [enabled] 为 false 时总是膨胀；为 true 时仅 Center 段膨胀。
     * - [side] 点击落点段。
     * - [compact] 是否 Compact 形态（决定竖向膨胀高度）。
     */
    fun inflationFor(
        enabled: Boolean,
        side: PlayerGestureSide,
        compact: Boolean,
    ): DanmakuHitInflation {
        // When disabled, every side inflates; when enabled, only Center inflates and the other
        // sides get Zero.
        if (!enabled) return DanmakuHitInflation.createInflation(compact)
        if (side != PlayerGestureSide.Center) return DanmakuHitInflation.Zero
        return DanmakuHitInflation.createInflation(compact)
    }
}
