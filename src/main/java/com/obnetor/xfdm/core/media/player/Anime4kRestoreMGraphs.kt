/*
 * Builds the restore chain that the other graphs share: seven feature passes from one main source,
 * then restore_m_pass_8 combining that source with all seven feature outputs. restorePasses fixes
 * the main source to the raw input, and restoreMGraph compiles that chain alone.
 */
package com.obnetor.xfdm.core.media.player

object Anime4kRestoreMGraphs {
    /**
     * Declared above restorePasses because object properties initialize top to bottom;
     * buildRestorePasses reads this list during that initialization and would find it null if it
     * were declared later.
     */
    val restoreMPassNames = listOf(
        "restore_m_pass_1",
        "restore_m_pass_2",
        "restore_m_pass_3",
        "restore_m_pass_4",
        "restore_m_pass_5",
        "restore_m_pass_6",
        "restore_m_pass_7",
    )

    fun buildRestorePasses(
        mainSource: PassIdentity,
    ): List<Anime4kPassDefinition> {
        val passes = mutableListOf<Anime4kPassDefinition>()
        passes += Anime4kPassDefinition(
            id = restoreMPassNames.first(),
            inputs = listOf(
                Anime4kPassInput(
                    samplerUniform = "uMain",
                    source = mainSource,
                ),
            ),
        )
        // Six pairs from seven ids, so passes 2 to 7 each read the pass before them as uFeatures.
        restoreMPassNames.zipWithNext().forEach { (previousId, id) ->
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
        // Eight inputs in total: uMain from mainSource, then uFeature1 through uFeature7 from
        // passes 1 to 7.
        val finalInputs = listOf(
            Anime4kPassInput(
                samplerUniform = "uMain",
                source = mainSource,
            ),
        ) + restoreMPassNames.mapIndexed { index, passId ->
            Anime4kPassInput(
                samplerUniform = "uFeature${index + 1}",
                source = PassIdentity.OutputPass(passId),
            )
        }
        passes += Anime4kPassDefinition(
            id = "restore_m_pass_8",
            inputs = finalInputs,
        )
        return passes
    }

    /**
     * Built once from the raw input and concatenated into the mode A and upscale S graphs, which
     * refer to restore_m_pass_8 by id.
     */
    val restorePasses: List<Anime4kPassDefinition> = buildRestorePasses(
        mainSource = PassIdentity.InputPass,
    )

    val restoreMGraph: Anime4kCompiledPassPlan = Anime4kPassGraph(
        passes = restorePasses,
        outputPassId = "restore_m_pass_8",
    ).compile()
}
