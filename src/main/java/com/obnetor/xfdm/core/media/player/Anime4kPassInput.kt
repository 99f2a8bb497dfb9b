/*
 * Names a sampler uniform, the pass it samples and the filter, rejecting blank uniform names.
 */
package com.obnetor.xfdm.core.media.player

data class Anime4kPassInput(
    val samplerUniform: String,
    val source: PassIdentity,
    val filter: Anime4kTextureFilter = Anime4kTextureFilter.Nearest,
) {
    init {
        require(samplerUniform.isNotBlank()) { "Sampler uniform must not be blank" }
    }
}
