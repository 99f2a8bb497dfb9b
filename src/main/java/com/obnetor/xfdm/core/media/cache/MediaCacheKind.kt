/*
 * The two media kinds, HLS and MP4, each with its wire value.
 */
package com.obnetor.xfdm.core.media.cache

enum class MediaCacheKind(val wireValue: String) {
    Hls(""),
    Mp4(""),
}
