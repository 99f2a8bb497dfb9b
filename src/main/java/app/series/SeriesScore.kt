/*
 * Numeric figures for a series; each field is nullable and may be absent.
 */
package app.series

data class SeriesScore(
    val animeCount: Int?,
    val avgBayesian: Double?,
    val ratedCount: Long?,
    val totalViews: Long?,
    val latestYear: Int?
)
