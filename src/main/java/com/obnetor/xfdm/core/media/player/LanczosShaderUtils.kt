/*
 * Helpers for the viewport Lanczos shader: they inline a 64-tap kernel table into GLSL source,
 * load shader assets, name resample kernels, and compute fitted sizes and ratio checks. The shader
 * program reads both asset files and passes the fragment text through applyKernelLut. Its
 * configure step then uses fitSize and bothBelowOne to set uniforms.
 */
package com.obnetor.xfdm.core.media.player

import android.content.Context
import androidx.media3.common.util.Size
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

private const val LUT_TOKEN = "/*XFDM_KERNEL_LUT*/"

/**
 * The checks run in order: exactly 64 taps, then a matching uKernel array declaration, then the
 * placeholder. Only when all three pass is every placeholder occurrence replaced by the formatted
 * taps.
 */
fun applyKernelLut(template: String, lut: FloatArray = LanczosKernel.weights): String {
    require(lut.size == 64) {
        "viewport Lanczos LUT must have 64 taps"
    }
    require(template.contains("uKernel[${lut.size}]")) {
        "viewport Lanczos fragment must declare const float uKernel[${lut.size}]"
    }
    require(template.contains(LUT_TOKEN)) {
        "viewport Lanczos fragment is missing $LUT_TOKEN"
    }
    return template.replace(LUT_TOKEN, formatLut(lut))
}

internal fun formatLut(lut: FloatArray): String =
    lut.joinToString(",\n    ") { formatTap(it) }

/**
 * Locale.US keeps the decimal separator a dot whatever the device locale, so the emitted literals
 * stay valid GLSL floats.
 */
private fun formatTap(float: Float): String =
    String.format(Locale.US, "%.8f", float)

internal fun readAsset(context: Context, assetPath: String): String {
    return context.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
}

internal fun kernelName(kernel: ViewportResampleKernel): String = when (kernel) {
    ViewportResampleKernel.Bilinear -> "bilinear"
    ViewportResampleKernel.LanczosSharp -> "lanczos_sharp"
    ViewportResampleKernel.LanczosSeparable -> "lanczos_separable"
}

// Largest box that fits (width, height) inside (maxWidth, maxHeight) while keeping the source
// aspect ratio, at least one pixel per side.
internal fun fitSize(width: Int, height: Int, maxWidth: Int, maxHeight: Int): Size {
    require(width > 0 && height > 0)
    require(maxWidth > 0 && maxHeight > 0)
    // The smaller axis factor wins, so both sides fit. For example, 1920x1080 into 1280x1280 gives
    // min(0.667, 1.185) and 1280x720. Sources smaller than the box are scaled up.
    val scale = minOf(
        maxWidth.toDouble() / width,
        maxHeight.toDouble() / height
    )
    return Size(
        (width * scale).roundToInt().coerceAtLeast(1),
        (height * scale).roundToInt().coerceAtLeast(1)
    )
}

internal fun withinTolerance(refWidth: Int, refHeight: Int, width: Int, height: Int): Boolean {
    // Each axis may differ by at most 1% of its reference value. For refWidth 1920, a width from
    // 1901 to 1939 passes.
    val tolerance = 0.01
    return abs(width - refWidth) <= refWidth * tolerance &&
        abs(height - refHeight) <= refHeight * tolerance
}

internal fun bothBelowOne(widthRatio: Float, heightRatio: Float): Boolean =
    widthRatio < 1f && heightRatio < 1f
