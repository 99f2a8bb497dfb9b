/*
 * Seek bar modes: following playback, being dragged, or waiting on a requested seek.
 */
package com.obnetor.xfdm.feature.play

enum class SeekUiMode {
    Playing,
    Dragging,
    PendingSeek,
}
