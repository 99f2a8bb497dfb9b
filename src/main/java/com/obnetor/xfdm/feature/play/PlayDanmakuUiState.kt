package com.obnetor.xfdm.feature.play

import app.brasanex.DanmakuRow

data class PlayDanmakuUiState(
    val own: List<DanmakuRow> = emptyList(),
    val display: List<DanmakuRow> = emptyList()
) {
    val ownCount: Int
        get() = own.size

    // Display items beyond the user's own ones, never negative
    val hiddenCount: Int
        get() = (display.size - own.size).coerceAtLeast(0)
}
