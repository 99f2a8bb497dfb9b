/*
 * Turns a compiled pass list into concrete frame sizes for one video resolution. resolve first
 * works out every intermediate size and the final output size from the video size through their
 * decorators. It then gives each pass the size of each of its input slots and of its output slot
 * by looking up those precomputed sizes.
 */
package com.obnetor.xfdm.core.media.player

data class Anime4kCompiledPassPlan(
    val passes: List<Anime4kCompiledPass>,
    val intermediateScales: List<EffectChainDecorator>,
    val outputScale: EffectChainDecorator,
) {
    fun resolve(
        videoWidth: Int,
        videoHeight: Int,
    ): Anime4kResolvedPassPlan {
        val inputSize = Anime4kFrameSize(width = videoWidth, height = videoHeight)
        // Computed once here so each Intermediate slot resolves by index instead of rerunning its
        // decorator for every pass.
        val intermediateOutputs = intermediateScales.map { it.decorateChain(inputSize) }
        val pipelineOutputSize = outputScale.decorateChain(inputSize)
        val resolvedPasses = passes.map { pass ->
            Anime4kResolvedPass(
                compiledPass = pass,
                inputSizes = pass.inputs.map { input ->
                    resolveSize(inputSize, pipelineOutputSize, intermediateOutputs, input.slot)
                },
                outputSize = resolveSize(inputSize, pipelineOutputSize, intermediateOutputs, pass.outputSlot),
            )
        }
        return Anime4kResolvedPassPlan(
            inputSize = inputSize,
            outputSize = pipelineOutputSize,
            intermediateSizes = intermediateOutputs,
            passes = resolvedPasses,
        )
    }

    private companion object {
        /**
         * Intermediate indices must lie within intermediateScales, otherwise the list lookup
         * throws IndexOutOfBoundsException.
         */
        fun resolveSize(
            inputSize: Anime4kFrameSize,
            pipelineOutputSize: Anime4kFrameSize,
            intermediateOutputSizes: List<Anime4kFrameSize>,
            slot: PassSlot,
        ): Anime4kFrameSize =
            when (slot) {
                PassSlot.Input -> inputSize
                PassSlot.Output -> pipelineOutputSize
                is PassSlot.Intermediate -> intermediateOutputSizes[slot.index]
            }
    }
}
