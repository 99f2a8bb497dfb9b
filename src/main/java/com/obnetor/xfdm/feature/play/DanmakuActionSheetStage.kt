/*
 * Names the two stages a danmaku action sheet can be in.
 */
package com.obnetor.xfdm.feature.play

enum class DanmakuActionSheetStage {
    Action,
    Report,
}
