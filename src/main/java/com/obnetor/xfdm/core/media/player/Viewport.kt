package com.obnetor.xfdm.core.media.player

/**
 * Size in pixels of the surface the video is shown on.
 */
data class Viewport(
    val width: Int,
    val height: Int,
)
