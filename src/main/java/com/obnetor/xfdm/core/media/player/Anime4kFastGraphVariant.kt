/*
 * Selects the Anime4K pass graph to build; UpscaleS ignores the input size and viewport and always
 * returns one fixed graph.
 */
package com.obnetor.xfdm.core.media.player

enum class Anime4kFastGraphVariant {
    UpscaleM,
    UpscaleS,
    ;

    fun compile(input: Anime4kFrameSize, viewport: Viewport): Anime4kCompiledPassPlan =
        when (this) {
            UpscaleM -> Anime4kModeAGraphs.run { buildModeAGraph(input, viewport) }
            UpscaleS -> Anime4kUpscaleSGraphs.upscaleSGraph
        }
}
