/*
 * A compiled pass with its input and output sizes fixed for one video.
 */
package com.obnetor.xfdm.core.media.player

data class Anime4kResolvedPass(
    val compiledPass: Anime4kCompiledPass,
    val inputSizes: List<Anime4kFrameSize>,
    val outputSize: Anime4kFrameSize,
)
