package com.obnetor.xfdm.feature.play

internal data class PlayDanmakuUiState(
    val own: List<DanmakuDisplayItemUiState> = emptyList(),
    val display: List<DanmakuDisplayItemUiState> = emptyList()
) {
    val ownCount: Int
        get() = own.size

    // Display items beyond the user's own ones, never negative
    val hiddenCount: Int
        get() = (display.size - own.size).coerceAtLeast(0)
}
