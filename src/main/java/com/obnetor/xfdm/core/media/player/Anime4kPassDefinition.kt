/*
 * Describes one shader pass by id, input list and output scale. Construction throws
 * IllegalArgumentException for a blank id, an empty input list, or two inputs that share a sampler
 * uniform name.
 */
package com.obnetor.xfdm.core.media.player

data class Anime4kPassDefinition(
    val id: String,
    val inputs: List<Anime4kPassInput>,
    val outputScale: EffectChainDecorator = Anime4kFrameScale.identity
) {
    init {
        require(id.isNotBlank()) { "Pass id must not be blank" }
        require(inputs.isNotEmpty()) { "Pass $id must have at least one input" }
        require(inputs.map { it.samplerUniform }.distinct().size == inputs.size) {
            "Pass $id has duplicate sampler uniforms"
        }
    }
}
