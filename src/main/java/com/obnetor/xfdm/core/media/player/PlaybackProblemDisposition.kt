/*
 * Graded outcomes for a playback problem, declared from Skip up to Error.
 */
package com.obnetor.xfdm.core.media.player

/**
 * 播放问题的分级结论。
 */
enum class PlaybackProblemDisposition {
    Skip,
    Breadcrumb,
    Warning,
    Error,
}
