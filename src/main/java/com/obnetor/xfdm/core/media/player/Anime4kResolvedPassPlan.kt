/*
 * Records a resolved plan's input, output and intermediate sizes with its passes, and estimates
 * the texture memory those sizes need.
 */
package com.obnetor.xfdm.core.media.player

data class Anime4kResolvedPassPlan(
    val inputSize: Anime4kFrameSize,
    val outputSize: Anime4kFrameSize,
    val intermediateSizes: List<Anime4kFrameSize>,
    val passes: List<Anime4kResolvedPass>,
) {
    fun estimateTextureBytes(
        bytesPerPixel: Int,
    ): Long {
        require(bytesPerPixel > 0) {
            "Bytes per pixel must be positive"
        }

        // Sums width × height × bytesPerPixel over the intermediate sizes plus the output; the
        // input size is not counted. For example, 1920×1080 at 4 bytes gives 8,294,400. A product
        // that overflows Long becomes an IllegalArgumentException.
        return (
            intermediateSizes +
                outputSize
        ).sumOf { size ->
            try {
                Math.multiplyExact(
                    Math.multiplyExact(
                        size.width.toLong(),
                        size.height.toLong(),
                    ),
                    bytesPerPixel.toLong(),
                )
            } catch (error: ArithmeticException) {
                throw IllegalArgumentException(
                    "Anime4K texture byte count exceeds Long range",
                    error,
                )
            }
        }
    }
}
