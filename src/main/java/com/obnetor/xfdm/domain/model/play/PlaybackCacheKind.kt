/*
 * Names the two playback cache formats, HLS and MP4.
 */
package com.obnetor.xfdm.domain.model.play

enum class PlaybackCacheKind {
    Hls,
    Mp4,
}
