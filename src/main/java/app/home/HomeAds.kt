/*
 * Groups ads into four lists, one per placement.
 */
package app.home

data class HomeAds(
    val homeCarousel: List<HomeAd>,
    val homeBelowCarousel: List<HomeAd>,
    val recentBelowList: List<HomeAd>,
    val scheduleBelowWeekly: List<HomeAd>,
) {
    /**
     * Computed once at construction; true only when all four lists are empty.
     */
    val allEmpty: Boolean = homeCarousel.isEmpty() &&
        homeBelowCarousel.isEmpty() &&
        recentBelowList.isEmpty() &&
        scheduleBelowWeekly.isEmpty()
}
