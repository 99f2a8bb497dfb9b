/*
 * Converts one series score row, decoded by kotlinx.serialization from snake_case JSON keys, into
 * the domain SeriesScore by passing each raw value through the getInt, getDouble or getLong
 * helpers.
 */
package com.obnetor.xfdm.data.supabase.series

import app.series.SeriesScore
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SeriesScoreDto(
    @SerialName("anime_count")
    val animeCount: JsonElement? = null,
    @SerialName("avg_bayesian")
    val avgBayesian: JsonElement? = null,
    @SerialName("rated_count")
    val ratedCount: JsonElement? = null,
    @SerialName("total_views")
    val totalViews: JsonElement? = null,
    @SerialName("latest_year")
    val latestYear: JsonElement? = null
) {
    fun toDomain(): SeriesScore = SeriesScore(
        animeCount = getInt(animeCount),
        avgBayesian = getDouble(avgBayesian),
        ratedCount = getLong(ratedCount),
        totalViews = getLong(totalViews),
        latestYear = getInt(latestYear)
    )
}
