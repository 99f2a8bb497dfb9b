package anime.detail

/**
 * episodeNumber is a Double, so non-integer numbers fit; other fields besides episodeId may be null.
 */
data class AnimeEpisode(
    val episodeId: Long,
    val episodeNumber: Double?,
    val kind: String?,
    val title: String?,
    val description: String?,
    val durationSeconds: Int?,
    val releaseDate: String?,
    val availableAt: String?,
    val staleUpdateEligibleAt: String?,
)
