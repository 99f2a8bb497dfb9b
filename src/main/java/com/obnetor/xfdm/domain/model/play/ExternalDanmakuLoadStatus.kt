/*
 * Tracks external danmaku loading, separating not requested, loaded, missing mapping and general
 * failure.
 */
package com.obnetor.xfdm.domain.model.play

/** 外源弹幕加载状态。 */
enum class ExternalDanmakuLoadStatus {
    NotRequested,
    Loaded,
    MappingUnavailable,
    Failed,
}
