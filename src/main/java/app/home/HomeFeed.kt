/*
 * Bundles the section lists and ads into one feed, with an optional fetch time and a cache flag.
 */
package app.home

data class HomeFeed(
    val recommended: List<HomeAnimeCard>,
    val todaySchedule: List<HomeScheduleCard>,
    val recentlyNew: List<HomeAnimeCard>,
    val recentlyOld: List<HomeAnimeCard>,
    val seriesRating: List<HomeSeriesCard>,
    val announcements: List<HomeAnnouncement>,
    val ads: HomeAds,
    val fetchedAtEpochMillis: Long?,
    val isFromCache: Boolean,
) {
    /**
     * Set once at construction; ads count via HomeAds.allEmpty, and the fetch time and cache flag
     * play no part.
     */
    val allEmpty: Boolean = recommended.isEmpty() &&
        todaySchedule.isEmpty() &&
        recentlyNew.isEmpty() &&
        recentlyOld.isEmpty() &&
        seriesRating.isEmpty() &&
        announcements.isEmpty() &&
        ads.allEmpty
}
