package com.obnetor.xfdm.feature.play

/**
 * Undecided is the only value naming no axis.
 */
internal enum class DragAxis {
    Undecided,
    Horizontal,
    Vertical,
}
