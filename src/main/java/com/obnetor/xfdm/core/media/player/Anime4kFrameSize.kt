/*
 * Holds a frame width and height, rejecting zero or negative values at construction, and acts as
 * an effect chain decorator that always yields itself.
 */
package com.obnetor.xfdm.core.media.player

data class Anime4kFrameSize(
    val width: Int,
    val height: Int,
) : EffectChainDecorator {
    init {
        require(width > 0) { "Frame width must be positive" }
        require(height > 0) { "Frame height must be positive" }
    }

    // A fixed size ignores the input size.
    override fun decorateChain(inputSize: Anime4kFrameSize): Anime4kFrameSize = this
}
