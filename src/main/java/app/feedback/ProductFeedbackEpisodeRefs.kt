/*
 * Optional anime, episode and player-code references, with a normalizer that drops invalid parts.
 */
package app.feedback

data class ProductFeedbackEpisodeRefs(
    val animeId: Long?,
    val episodeId: Long?,
    val playerCode: String?,
) {
    val isEmpty: Boolean
        get() = animeId == null && episodeId == null && playerCode.isNullOrBlank()

    /**
     * Zero or negative ids and blank codes become null, so (0, 5, "  ") gives (null, 5, null); a
     * result with nothing left returns null.
     */
    fun normalize(): ProductFeedbackEpisodeRefs? {
        val normalized = ProductFeedbackEpisodeRefs(
            animeId = animeId?.takeIf { it > 0 },
            episodeId = episodeId?.takeIf { it > 0 },
            playerCode = playerCode?.trim()?.takeIf { it.isNotEmpty() },
        )
        return normalized.takeUnless { it.isEmpty }
    }

    companion object
}
