/*
 * Builds the mode A pass graph: dering statistics from the raw input, the restore chain, optional
 * upscale and downscale stages, and a final dering clamp. modeAGraph is a fixed plan that clamps
 * the restore output at doubled scale. buildModeAGraph instead picks its stages from
 * chooseScalePlan for a given input and viewport. Each stage reads whatever the previous enabled
 * stage produced, and every plan ends at mode_a_dering_clamp before Anime4kPassGraph compiles it.
 */
package com.obnetor.xfdm.core.media.player

object Anime4kModeAGraphs {
    /**
     * Seven feature pass ids; their order sets both the chain in buildUpscaleMPasses and which
     * pass feeds each uFeatureN of upscale_m_pass_8.
     */
    private val upscaleMPassNames = listOf(
        "upscale_m_pass_1",
        "upscale_m_pass_2",
        "upscale_m_pass_3",
        "upscale_m_pass_4",
        "upscale_m_pass_5",
        "upscale_m_pass_6",
        "upscale_m_pass_7",
    )

    /**
     * The horizontal pass samples the raw input as uMain and the vertical pass samples its output
     * as uStats; the clamp pass reads mode_a_dering_stats_v, so the clamp depends on both passes.
     */
    private fun buildDeringStatsPasses(): List<Anime4kPassDefinition> {
        return listOf(
            Anime4kPassDefinition(
                id = "mode_a_dering_stats_h",
                inputs = listOf(
                    Anime4kPassInput(
                        samplerUniform = "uMain",
                        source = PassIdentity.InputPass,
                    ),
                ),
            ),
            Anime4kPassDefinition(
                id = "mode_a_dering_stats_v",
                inputs = listOf(
                    Anime4kPassInput(
                        samplerUniform = "uStats",
                        source = PassIdentity.OutputPass(
                            passId = "mode_a_dering_stats_h",
                        ),
                    ),
                ),
            ),
        )
    }

    /**
     * Builds nine passes: seven chained feature passes starting from mainSource, upscale_m_pass_8
     * gathering all seven outputs, and upscale_m_pass_9 combining mainSource with pass 8 at
     * identity scale.
     */
    private fun buildUpscaleMPasses(
        mainSource: PassIdentity,
    ): List<Anime4kPassDefinition> {
        val passes = mutableListOf<Anime4kPassDefinition>()
        passes += Anime4kPassDefinition(
            id = upscaleMPassNames.first(),
            inputs = listOf(
                Anime4kPassInput(
                    samplerUniform = "uMain",
                    source = mainSource,
                ),
            ),
        )
        // zipWithNext over seven ids yields six pairs, (1,2) through (6,7), so passes 2 to 7 each
        // read the previous pass as uFeatures.
        upscaleMPassNames.zipWithNext().forEach { (previousId, id) ->
            passes += Anime4kPassDefinition(
                id = id,
                inputs = listOf(
                    Anime4kPassInput(
                        samplerUniform = "uFeatures",
                        source = PassIdentity.OutputPass(previousId),
                    ),
                ),
            )
        }
        // Index 0 gives uFeature1 reading upscale_m_pass_1, up to uFeature7 reading
        // upscale_m_pass_7; unlike restore_m_pass_8, this pass gets no uMain input.
        val finalFeatureInputs = upscaleMPassNames.mapIndexed { index, passId ->
            Anime4kPassInput(
                samplerUniform = "uFeature${index + 1}",
                source = PassIdentity.OutputPass(passId),
            )
        }
        passes += Anime4kPassDefinition(
            id = "upscale_m_pass_8",
            inputs = finalFeatureInputs,
        )
        passes += Anime4kPassDefinition(
            id = "upscale_m_pass_9",
            inputs = listOf(
                Anime4kPassInput(
                    samplerUniform = "uMain",
                    source = mainSource,
                ),
                Anime4kPassInput(
                    samplerUniform = "uFeatures",
                    source = PassIdentity.OutputPass(passId = "upscale_m_pass_8"),
                ),
            ),
            outputScale = Anime4kFrameScale.identity,
        )
        return passes
    }

    /**
     * Samples the current image as uMain and the vertical statistics as uStats, with linear
     * filtering, and writes at the given scale; its fixed id is the outputPassId of both mode A
     * plans.
     */
    private fun buildDeringClampPass(
        input: PassIdentity,
        outputScale: EffectChainDecorator,
    ): Anime4kPassDefinition {
        return Anime4kPassDefinition(
            id = "mode_a_dering_clamp",
            inputs = listOf(
                Anime4kPassInput(
                    samplerUniform = "uMain",
                    source = input,
                ),
                Anime4kPassInput(
                    samplerUniform = "uStats",
                    source = PassIdentity.OutputPass(
                        passId = "mode_a_dering_stats_v",
                    ),
                    filter = Anime4kTextureFilter.Linear,
                ),
            ),
            outputScale = outputScale,
        )
    }

    /**
     * Fixed plan with no upscale or downscale stage: statistics, restore from the raw input, then
     * the clamp on restore_m_pass_8 at doubled scale.
     */
    val modeAGraph: Anime4kCompiledPassPlan = Anime4kPassGraph(
        passes = buildDeringStatsPasses() +
            Anime4kRestoreMGraphs.restorePasses +
            buildDeringClampPass(
                input = PassIdentity.OutputPass(
                    passId = "restore_m_pass_8",
                ),
                outputScale = Anime4kFrameScale.doubled,
            ),
        outputPassId = "mode_a_dering_clamp",
    ).compile()

    fun buildModeAGraph(
        input: Anime4kFrameSize,
        viewport: Viewport,
    ): Anime4kCompiledPassPlan {
        val geometry = chooseScalePlan(
            input = input,
            viewport = viewport,
        )
        val passes = (
            buildDeringStatsPasses() +
                Anime4kRestoreMGraphs.restorePasses
            ).toMutableList()
        // mainSource names the latest image-producing pass; each enabled stage reads it and then
        // moves it to its own last pass, so a disabled stage drops out of the chain.
        var mainSource: PassIdentity = PassIdentity.OutputPass(
            passId = "restore_m_pass_8",
        )

        if (geometry.upscaleM) {
            passes += buildUpscaleMPasses(mainSource = mainSource)
            mainSource = PassIdentity.OutputPass(passId = "upscale_m_pass_9")
        }
        // Added only when a downscale size is given. It samples the current image with linear
        // filtering and writes at that size, reading upscale_m_pass_9 when upscaleM is on and
        // restore_m_pass_8 otherwise.
        geometry.downscaleSize?.let { downscaleSize ->
            passes += Anime4kPassDefinition(
                id = "mode_a_autodownscale",
                inputs = listOf(
                    Anime4kPassInput(
                        samplerUniform = "uMain",
                        source = mainSource,
                        filter = Anime4kTextureFilter.Linear,
                    ),
                ),
                outputScale = downscaleSize,
            )
            mainSource = PassIdentity.OutputPass(passId = "mode_a_autodownscale")
        }
        if (geometry.upscaleS) {
            val upscaleSPasses = Anime4kUpscaleSGraphs.buildUpscaleSPasses(
                mainSource = mainSource,
            ).map { pass ->
                if (pass.id == "upscale_s_pass_5") {
                    pass.copy(
                        outputScale = geometry.outputSize,
                    )
                } else {
                    pass.copy(
                        outputScale = geometry.upscaleSInputSize,
                    )
                }
            }
            passes += upscaleSPasses
        }
        // passes.last() is read before the clamp is appended, so the clamp takes the last enabled
        // stage: upscale_s_pass_5, mode_a_autodownscale, upscale_m_pass_9, or restore_m_pass_8
        // when no optional stage is on.
        passes += buildDeringClampPass(
            input = PassIdentity.OutputPass(passId = passes.last().id),
            outputScale = geometry.outputSize,
        )
        return Anime4kPassGraph(
            passes = passes,
            outputPassId = "mode_a_dering_clamp",
        ).compile()
    }
}
