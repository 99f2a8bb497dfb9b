/*
 * Scales a frame size by a fixed positive integer factor on each axis, as one decorator step in an
 * effect chain. Zero or negative factors are rejected at construction.
 */
package com.obnetor.xfdm.core.media.player

data class Anime4kFrameScale(
    val widthMultiplier: Int = 1,
    val heightMultiplier: Int = 1,
) : EffectChainDecorator {
    init {
        require(widthMultiplier > 0) { "Width multiplier must be positive" }
        require(heightMultiplier > 0) { "Height multiplier must be positive" }
    }

    override fun decorateChain(inputSize: Anime4kFrameSize): Anime4kFrameSize {
        return Anime4kFrameSize(
            width = inputSize.width.multiplyDimension(widthMultiplier),
            height = inputSize.height.multiplyDimension(heightMultiplier),
        )
    }

    /**
     * Width 1920 with multiplier 2 gives 3840; a product beyond Int range makes multiplyExact
     * throw rather than wrap to a negative size.
     */
    private fun Int.multiplyDimension(multiplier: Int): Int {
        return try {
            Math.multiplyExact(this, multiplier)
        } catch (exception: ArithmeticException) {
            throw IllegalArgumentException("Scaled frame dimension exceeds Int range", exception)
        }
    }

    companion object {
        val identity: Anime4kFrameScale = Anime4kFrameScale()
        val doubled: Anime4kFrameScale = Anime4kFrameScale(widthMultiplier = 2, heightMultiplier = 2)
    }
}
