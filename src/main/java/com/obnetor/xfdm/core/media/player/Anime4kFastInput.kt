/*
 * Describes an Anime4K source frame; construction throws IllegalArgumentException for a
 * non-positive width or height, or for a frame rate that is given and not above zero.
 */
package com.obnetor.xfdm.core.media.player

data class Anime4kFastInput(
    val width: Int,
    val height: Int,
    val frameRate: Float?,
) {
    init {
        require(width > 0 && height > 0) {
            "Anime4K input dimensions must be positive"
        }
        require(frameRate == null || frameRate > 0f) {
            "Anime4K frame rate must be positive"
        }
    }
}
