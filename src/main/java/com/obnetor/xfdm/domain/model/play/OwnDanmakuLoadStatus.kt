/*
 * Records whether own danmaku loaded or failed; unlike the external status, it has no
 * not-requested case.
 */
package com.obnetor.xfdm.domain.model.play

/** 自有弹幕加载状态。 */
enum class OwnDanmakuLoadStatus {
    Loaded,
    Failed,
}
