/*
 * Holds the danmaku action sheet state for one row, whether playback was auto-paused and the sheet
 * stage, with source flags recomputed from the row on each read.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.model.play.DanmakuSource
import app.brasanex.DanmakuRow

data class DanmakuActionSheetUiState(
    val row: DanmakuRow,
    val autoPaused: Boolean,
    val stage: DanmakuActionSheetStage = DanmakuActionSheetStage.Action,
) {
    val isExternal: Boolean get() = row.source == DanmakuSource.External

    /** 自家弹幕且 id 有效（> 0）。 */
    val isOwnTimed: Boolean get() = row.source == DanmakuSource.Own && row.id > 0
}
