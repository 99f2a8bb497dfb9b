package com.obnetor.xfdm.feature.play

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * 提示气泡的位置与连接短线几何描述。
 *
 * - [bounds] 气泡矩形。
 * - [leaderStart] 短线起点。
 * - [leaderEnd] 短线终点。
 */
internal data class HintBubblePlacement(
    val bounds: Rect,
    val leaderStart: Offset,
    val leaderEnd: Offset,
)
