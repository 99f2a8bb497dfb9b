/*
 * Bundles one pass definition with its resolved input bindings and its assigned output slot.
 */
package com.obnetor.xfdm.core.media.player

data class Anime4kCompiledPass(
    val definition: Anime4kPassDefinition,
    val inputs: List<Anime4kCompiledPassInput>,
    val outputSlot: PassSlot
)
