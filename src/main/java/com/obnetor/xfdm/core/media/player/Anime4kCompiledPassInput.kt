/*
 * Pairs a shader sampler uniform name with the pass slot it reads.
 */
package com.obnetor.xfdm.core.media.player

data class Anime4kCompiledPassInput(
    val samplerUniform: String,
    val slot: PassSlot,
)
