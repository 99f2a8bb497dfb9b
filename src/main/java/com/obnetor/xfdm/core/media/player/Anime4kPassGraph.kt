/*
 * Turns an ordered list of pass definitions into a draw plan. compile first checks the graph: ids
 * are unique, the output pass comes last, every reference points to an earlier pass, and every
 * non-final pass is read by some later pass. It then walks the passes once in order. Each input
 * binding is resolved to the slot its producer was given. Each intermediate output gets a physical
 * slot, reusing one of the same scale once that slot's last reader has run. The resulting plan
 * lists the passes in order along with the scale of each physical slot.
 */
package com.obnetor.xfdm.core.media.player

/** Anime4K pass DAG before physical texture slots are assigned. */
class Anime4kPassGraph(
    private val passes: List<Anime4kPassDefinition>,
    private val outputPassId: String
) {
    /**
     * A reusable intermediate texture. It is identified by its list index, and it stays occupied
     * up to and including the pass index in unavailableThroughPassIndex.
     */
    private data class PhysicalSlot(
        val scale: EffectChainDecorator,
        var unavailableThroughPassIndex: Int
    )

    /**
     * Compiles producer-consumer lifetimes into slot assignments and ordered draw commands.
     * A physical slot stops being unavailable after its last consumer. Intermediate outputs
     * never fall back to the source input.
     */
    fun compile(): Anime4kCompiledPassPlan {
        /**
         * An empty list would leave passes.last() below with nothing to read.
         */
        require(passes.isNotEmpty()) { "Anime4K pass graph must not be empty" }
        require(outputPassId.isNotBlank()) { "Output pass id must not be blank" }
        /**
         * Ids key both lookup maps, so a duplicate would silently overwrite its earlier entry.
         */
        require(passes.map { it.id }.distinct().size == passes.size) { "Anime4K pass ids must be unique" }
        /**
         * Because ids are unique, this makes the last pass the only one that takes
         * PassSlot.Output.
         */
        require(passes.last().id == outputPassId) {
            "Output pass must be the final pass in topological order"
        }

        /**
         * Maps each pass id to its position, which is used to reject forward or self references.
         */
        val indexById = passes.mapIndexed { index, pass -> pass.id to index }.toMap()
        /**
         * Holds the highest consumer index per producer. Passes are visited in ascending order, so
         * later readers overwrite earlier ones.
         */
        val consumerIndexById = mutableMapOf<String, Int>()
        passes.forEachIndexed { index, pass ->
            pass.inputs.forEach { binding ->
                when (val source = binding.source) {
                    PassIdentity.InputPass -> Unit
                    is PassIdentity.OutputPass -> {
                        val producerIndex = indexById[source.passId]
                            ?: throw IllegalArgumentException(
                                "Pass ${pass.id} references unknown pass ${source.passId}"
                            )
                        require(producerIndex < index) {
                            "Pass ${pass.id} must only reference an earlier pass"
                        }
                        // Records only OutputPass sources. Reads of the source input never extend
                        // a slot's lifetime.
                        consumerIndexById[source.passId] = index
                    }
                }
            }
        }
        /**
         * Every non-final pass is guaranteed a consumer, so getValue below cannot miss.
         */
        passes.dropLast(1).forEach { pass ->
            require(consumerIndexById.containsKey(pass.id)) {
                "Intermediate pass ${pass.id} has no consumer"
            }
        }

        val physicalSlots = mutableListOf<PhysicalSlot>()
        /**
         * Only earlier passes are in this map when a pass resolves its inputs, which the ordering
         * check above guarantees.
         */
        val assignedOutputById = mutableMapOf<String, PassSlot>()
        val commands = passes.mapIndexed { index, pass ->
            val inputs = pass.inputs.map { binding ->
                val slot = when (val source = binding.source) {
                    PassIdentity.InputPass -> PassSlot.Input
                    is PassIdentity.OutputPass -> assignedOutputById[source.passId]
                        ?: throw IllegalArgumentException(
                            "Pass ${pass.id} references unavailable pass ${source.passId}"
                        )
                }
                Anime4kCompiledPassInput(
                    samplerUniform = binding.samplerUniform,
                    slot = slot
                )
            }

            // Example with one shared scale, where A(0) feeds B(1), B feeds C(2), and C feeds the
            // output D(3). A gets slot 0, held through 1. B cannot reuse slot 0 because 1 is not
            // less than 1, so it gets slot 1, held through 2. C reuses slot 0, held through 3.
            val outputSlot = if (pass.id == outputPassId) {
                PassSlot.Output
            } else {
                val unavailableThroughIndex = consumerIndexById.getValue(pass.id)
                // The strict less-than means a pass never writes into a slot it is still reading
                // from. That holds because its own index equals its producer's last-consumer
                // index.
                val existingIndex = physicalSlots.indexOfFirst { slot ->
                    slot.scale == pass.outputScale && slot.unavailableThroughPassIndex < index
                }
                val slotIndex = if (existingIndex >= 0) {
                    // Reusing a slot extends its occupancy to the new producer's last consumer.
                    physicalSlots[existingIndex].unavailableThroughPassIndex = unavailableThroughIndex
                    existingIndex
                } else {
                    physicalSlots.add(
                        PhysicalSlot(
                            scale = pass.outputScale,
                            unavailableThroughPassIndex = unavailableThroughIndex
                        )
                    )
                    physicalSlots.lastIndex
                }
                PassSlot.Intermediate(slotIndex)
            }
            assignedOutputById[pass.id] = outputSlot

            Anime4kCompiledPass(
                definition = pass,
                inputs = inputs,
                outputSlot = outputSlot
            )
        }

        /**
         * intermediateScales is indexed by the same numbers carried in PassSlot.Intermediate.
         */
        return Anime4kCompiledPassPlan(
            passes = commands,
            intermediateScales = physicalSlots.map { it.scale },
            outputScale = passes.last().outputScale
        )
    }
}
