package com.obnetor.xfdm.feature.play

/**
 * Private to this file; Undecided is the only value naming no axis.
 */
private enum class DragAxis {
    Undecided,
    Horizontal,
    Vertical,
}
