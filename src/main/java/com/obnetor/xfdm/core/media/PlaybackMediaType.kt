/*
 * Two media types a playback source can be tagged with: Hls and Mp4.
 */
package com.obnetor.xfdm.core.media

enum class PlaybackMediaType {
    Hls,
    Mp4;
}
