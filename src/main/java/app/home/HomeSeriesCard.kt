/*
 * Pairs an anime card with an optional rank, as listed in the feed's series rating.
 */
package app.home

data class HomeSeriesCard(
    val anime: HomeAnimeCard,
    val rank: Int?,
)
