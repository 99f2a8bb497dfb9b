/*
 * Defines the five-pass upscale S chain and a compiled plan that runs it after the restore chain.
 * Passes 1 to 4 form a feature chain starting from the main source. Pass 5 combines the main
 * source with the features of pass 4 at doubled scale, and its output is the result of the chain.
 */
package com.obnetor.xfdm.core.media.player

object Anime4kUpscaleSGraphs {
    /**
     * Pass ids are fixed strings and only mainSource varies; buildModeAGraph passes its current
     * stage here and then replaces every outputScale.
     */
    fun buildUpscaleSPasses(
        mainSource: PassIdentity,
    ): List<Anime4kPassDefinition> {
        return listOf(
            Anime4kPassDefinition(
                id = "upscale_s_pass_1",
                inputs = listOf(
                    Anime4kPassInput(
                        samplerUniform = "uMain",
                        source = mainSource,
                    ),
                ),
            ),
            Anime4kPassDefinition(
                id = "upscale_s_pass_2",
                inputs = listOf(
                    Anime4kPassInput(
                        samplerUniform = "uFeatures",
                        source = PassIdentity.OutputPass(
                            passId = "upscale_s_pass_1",
                        ),
                    ),
                ),
            ),
            Anime4kPassDefinition(
                id = "upscale_s_pass_3",
                inputs = listOf(
                    Anime4kPassInput(
                        samplerUniform = "uFeatures",
                        source = PassIdentity.OutputPass(
                            passId = "upscale_s_pass_2",
                        ),
                    ),
                ),
            ),
            Anime4kPassDefinition(
                id = "upscale_s_pass_4",
                inputs = listOf(
                    Anime4kPassInput(
                        samplerUniform = "uFeatures",
                        source = PassIdentity.OutputPass(
                            passId = "upscale_s_pass_3",
                        ),
                    ),
                ),
            ),
            Anime4kPassDefinition(
                id = "upscale_s_pass_5",
                inputs = listOf(
                    Anime4kPassInput(
                        samplerUniform = "uMain",
                        source = mainSource,
                    ),
                    Anime4kPassInput(
                        samplerUniform = "uFeatures",
                        source = PassIdentity.OutputPass(
                            passId = "upscale_s_pass_4",
                        ),
                    ),
                ),
                outputScale = Anime4kFrameScale.doubled,
            ),
        )
    }

    /**
     * Restore passes read the raw input and upscale S reads restore_m_pass_8. The plan ends at
     * upscale_s_pass_5 with its doubled scale, whereas buildModeAGraph sets sizes from its
     * geometry.
     */
    val upscaleSGraph: Anime4kCompiledPassPlan = Anime4kPassGraph(
        passes = Anime4kRestoreMGraphs.restorePasses +
            buildUpscaleSPasses(
                mainSource = PassIdentity.OutputPass(
                    passId = "restore_m_pass_8",
                ),
            ),
        outputPassId = "upscale_s_pass_5",
    ).compile()
}
