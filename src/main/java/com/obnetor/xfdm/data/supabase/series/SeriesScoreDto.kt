package com.obnetor.xfdm.data.supabase.series

import app.series.SeriesScore
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ta.i

/**
 * Every field defaults to null, so rows missing any of these snake_case keys still deserialize.
 */
@Serializable
data class SeriesScoreDto(
    @SerialName("anime_count")
    val animeCount: i? = null,
    @SerialName("avg_bayesian")
    val avgBayesian: i? = null,
    @SerialName("rated_count")
    val ratedCount: i? = null,
    @SerialName("total_views")
    val totalViews: i? = null,
    @SerialName("latest_year")
    val latestYear: i? = null
) {
    /**
     * Ratings become Double, counts and views Long, year Int.
     */
    fun toDomain(): SeriesScore = SeriesScore(
        animeCount = animeCount.int(),
        avgBayesian = avgBayesian.double(),
        ratedCount = ratedCount.long(),
        totalViews = totalViews.long(),
        latestYear = latestYear.int()
    )
}
