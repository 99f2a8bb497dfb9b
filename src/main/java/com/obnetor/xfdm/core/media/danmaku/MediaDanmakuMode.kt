/*
 * Danmaku display modes: scrolling, top or bottom.
 */
package com.obnetor.xfdm.core.media.danmaku

enum class MediaDanmakuMode {
    Scroll,
    Top,
    Bottom
}
