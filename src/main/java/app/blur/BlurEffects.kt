/*
 * Builds a two-pass separable Gaussian backdrop blur from Android runtime-shader render effects.
 * createBackdropBlurEffect runs computeKernel for the horizontal pass and then for the vertical
 * pass. It copies each kernel into that pass's uniform buffers, picks a shader by tap count and
 * downsample exponent, and chains the horizontal effect before the vertical one. Both passes share
 * the scope's scratch, offset and weight arrays, so the first kernel is copied out before the
 * second computeKernel call overwrites them.
 */
package app.blur

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RenderEffect
import kotlin.math.exp
import top.yukonga.miuix.kmp.blur.BackdropEffectScopeImpl

/**
 * The outer index is the tap count (0–7) and the inner index is the downsample exponent, so [3][2]
 * gives "LMGauss3_H_d4".
 */
val horizontalShaderNames =
    Array(8) { i ->
        Array(5) { d -> "LMGauss${i}_H_d${1 shl d}" }
    }
val verticalShaderNames =
    Array(8) { i ->
        Array(5) { d -> "LMGauss${i}_V_d${1 shl d}" }
    }

val radiusOffsets =
    floatArrayOf(
        0f,
        3.0265f,
        7.5625f,
        9f,
        202.696f,
    )

/**
 * Subtracts the level's offset and divides by the squared downsample factor, with a floor of 0.1.
 * For example, 43.0265 at level 1 gives (43.0265 − 3.0265) / 4 = 10.
 */
fun normalizeSigma(
    rawSigma: Float,
    level: Int,
): Float {
    val d = (1 shl level).toFloat()
    return ((rawSigma - radiusOffsets[level]) / (d * d)).coerceAtLeast(0.1f)
}

private val sigmaBreakpoints =
    floatArrayOf(
        3.5496478f,
        9.5f,
        20f,
        44.10215f,
    )

/**
 * The thresholds are roughly the squares of sigmaBreakpoints (9.5² = 90.25 and 20² = 400), so
 * callers pass a squared value.
 */
fun sigmaToLevel(sigma: Float): Int =
    when {
        sigma >= 1945f -> 4

        sigma > 400f -> 3

        sigma >= 90.25f -> 2

        sigma >= 12.6f -> 1

        else -> 0
    }

// Near a breakpoint, blends smoothly between two adjacent levels.
fun interpolateScaleLevel(sigma: Float): AnimeDetailLocalDataSource {
    // Each breakpoint owns a band from 88% to 112% of its value. At 9.5 that band is 8.36–10.64.
    for (i in sigmaBreakpoints.indices) {
        val lower = 0.88f * sigmaBreakpoints[i]
        val upper = sigmaBreakpoints[i] * 1.12f
        if (sigma > lower && sigma < upper) {
            // Applies smoothstep to the linear position inside the band, so sigma 9.5 gives 0.5
            // between levels 1 and 2.
            val blend = ((sigma - lower) / (upper - lower)).coerceIn(0f, 1f)
            return AnimeDetailLocalDataSource(
                lower = i,
                upper = i + 1,
                blend = blend * blend * (3f - 2f * blend),
            )
        }
    }
    // Outside every band, the level comes from sigmaToLevel on the squared sigma, and the result
    // does not blend.
    val fixedLevel = sigmaToLevel(sigma * sigma)
    return AnimeDetailLocalDataSource(fixedLevel, fixedLevel, 0f)
}

// Builds a normalized Gaussian kernel and pairs neighbouring taps so that one
// linear texture sample covers two of them; returns the number of taps written.
fun computeKernel(
    variance: Float,
    rawScratch: DoubleArray,
    outOffsets: FloatArray,
    outWeights: FloatArray,
): Int {
    // A variance of 0.25 or less yields zero taps, and the caller then adds no effect for that
    // axis.
    if (variance <= 0.25f) return 0
    val v = variance.toDouble()
    for (i in 0 until 14) {
        val x = i.toDouble()
        rawScratch[i] = exp(-0.5 * x * x / v)
    }
    var sumRaw = rawScratch[0]
    for (i in 1 until 14) sumRaw += rawScratch[i] * 2.0
    // Tap 0 counts once and taps 1–13 count twice, so the normalized kernel, mirrored, sums to 1.
    // With variance 1 this gives g0 ≈ 0.399, g1 ≈ 0.242 and g2 ≈ 0.054.
    for (i in 0 until 14) rawScratch[i] /= sumRaw
    var pairs = 0
    val g0 = rawScratch[0]
    val g1 = rawScratch[1]
    // The centre half and tap 1 share one sample. In the example, offset 0 is 0.242 / 0.4415 ≈
    // 0.548.
    val intermediate = g0 * 0.5 + g1
    if (intermediate > 1e-6) {
        outOffsets[0] = (g1 / intermediate).toFloat()
        pairs = 1
    }
    var i = 2
    while (i < 14 && pairs < 7) {
        val wA = rawScratch[i]
        val next = i + 1
        val wB = if (next < 14) rawScratch[next] else 0.0
        val combined = wA + wB
        // Stops once a pair adds less than 0.002. In the example, pair 1 is taps 2 and 3 (weight ≈
        // 0.058, offset ≈ 2.08), and taps 4 and 5 end the loop.
        if (combined < 0.002) break
        outOffsets[pairs] = ((wA * i + wB * next) / combined).toFloat()
        outWeights[pairs] = combined.toFloat()
        pairs++
        i += 2
    }
    var sumEdges = 0f
    for (k in 1 until pairs) {
        sumEdges += outWeights[k]
    }
    // Sets weight 0 so that one side sums to 0.5. The example gives 0.5 − 0.058 ≈ 0.442.
    outWeights[0] = (0.5f - sumEdges).coerceAtLeast(0f)
    for (k in 0 until pairs) {
        if (outWeights[k] <= 0f || outWeights[k] >= 1f) outWeights[k] = 0f
    }
    return pairs
}

fun createBackdropBlurEffect(
    radiusX: Float,
    radiusY: Float,
    downsampleFactor: Int,
    peakRadiusX: Float,
    peakRadiusY: Float,
    size: Size,
    scope: BackdropEffectScopeImpl,
): RenderEffect? {
    if (radiusX <= 0f && radiusY <= 0f) return null
    // This is the last texel centre of the downsampled image: 1080 px at factor 4 gives 269.5.
    val mw = (size.width.toInt() / downsampleFactor).coerceAtLeast(1) - 0.5f
    val mh = (size.height.toInt() / downsampleFactor).coerceAtLeast(1) - 0.5f
    val rawScratch = scope.l()
    val offsets = scope.j()
    val weights = scope.k()
    // The downsample factor is a power of two; its exponent selects the shader variant.
    val level = Integer.numberOfTrailingZeros(downsampleFactor)
    var effect0: RenderEffect? = null
    if (radiusX > 0f) {
        // The peak radius is passed in as the kernel variance, and the returned pair count selects
        // both the shader variant and its sigma entry.
        val xKernelRadius = computeKernel(peakRadiusX, rawScratch, offsets, weights)
        if (xKernelRadius > 0) {
            val xOffsetBuffer = scope.z(xKernelRadius)
            val xWeightBuffer = scope.A(xKernelRadius)
            val shaderNames = horizontalShaderNames
            val effectSigmas = GaussianBlurShaderSet.effectiveSigmaSteps
            var i = 0
            while (i < xKernelRadius) {
                // Offsets are stored as (x, y) pairs, with y held at zero for the horizontal pass.
                xOffsetBuffer[i * 2] = offsets[i]
                xOffsetBuffer[(i * 2) + 1] = 0f
                xWeightBuffer[i] = weights[i]
                i++
            }
            effect0 =
                scope.b(
                    shaderNames[xKernelRadius][level],
                    effectSigmas[xKernelRadius],
                ).apply {
                    setFloatArrayUniform("in_blurOffset", xOffsetBuffer)
                    setFloatArrayUniform("in_blurWeight", xWeightBuffer)
                    setFloat2Uniform("in_maxCoord", mw, mh)
                }.let { shaderX ->
                    createSimpleEffect(shaderX, "child")
                }
        }
    }
    if (radiusY > 0f) {
        val yKernelRadius = computeKernel(peakRadiusY, rawScratch, offsets, weights)
        if (yKernelRadius > 0) {
            val yOffsetBuffer = scope.z(yKernelRadius)
            val yWeightBuffer = scope.A(yKernelRadius)
            val shaderNames = verticalShaderNames
            val effectSigmas = GaussianBlurShaderSet.effectiveSigmaSteps
            var i = 0
            while (i < yKernelRadius) {
                yOffsetBuffer[i * 2] = 0f
                yOffsetBuffer[(i * 2) + 1] = offsets[i]
                yWeightBuffer[i] = weights[i]
                i++
            }
            val shaderY =
                scope
                    .b(
                        shaderNames[yKernelRadius][level],
                        effectSigmas[yKernelRadius],
                    ).apply {
                        setFloatArrayUniform("in_blurOffset", yOffsetBuffer)
                        setFloatArrayUniform("in_blurWeight", yWeightBuffer)
                        setFloat2Uniform("in_maxCoord", mw, mh)
                    }
            val effectY = createSimpleEffect(shaderY, "child")
            // The horizontal effect runs first when it exists. Otherwise the vertical effect is
            // returned on its own.
            return effect0?.let { e0 ->
                createComposedEffect(e0, effectY)
            } ?: effectY
        }
    }
    // This is null when both kernels yielded zero taps.
    return effect0
}
