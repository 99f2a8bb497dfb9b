/*
 * Immutable value holding two upscale flags, an optional downscale size, an input size and an
 * output size.
 */
package com.obnetor.xfdm.core.media.player

data class Anime4kModeAGeometry(
    val upscaleM: Boolean,
    val downscaleSize: Anime4kFrameSize?,
    val upscaleS: Boolean,
    val upscaleSInputSize: Anime4kFrameSize,
    val outputSize: Anime4kFrameSize
)
