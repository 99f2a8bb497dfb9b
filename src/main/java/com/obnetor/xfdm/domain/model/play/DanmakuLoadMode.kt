package com.obnetor.xfdm.domain.model.play

/** 弹幕加载方式。 */
enum class DanmakuLoadMode {
    /** 仅加载自有弹幕。 */
    OwnOnly,
    /** 合并外源弹幕。 */
    MergeExternal,
}
