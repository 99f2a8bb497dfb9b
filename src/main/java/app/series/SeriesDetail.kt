/*
 * Groups one series' info with an optional score and its seasons.
 */
package app.series

data class SeriesDetail(
    val series: SeriesInfo,
    val score: SeriesScore?,
    val seasons: List<SeriesSeason>
)
