package com.obnetor.xfdm.domain.model.play

/**
 * Display mode of a single danmaku item.
 */
enum class DanmakuMode {
    /** 滚动弹幕。 */
    Scroll,

    /** 顶部静止弹幕。 */
    Top,

    /** 底部静止弹幕。 */
    Bottom,
}
