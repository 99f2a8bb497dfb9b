/*
 * One offset/limit page of favorites, carrying the summary, filtered total, hidden count and a
 * hasMore flag.
 */
package app.profile

data class ProfileFavoritePage(
    val summary: ProfileFavoriteSummary,
    val items: List<ProfileFavoriteAnime>,
    val filteredTotal: Int,
    val hidden: Int,
    val limit: Int,
    val offset: Int,
    val hasMore: Boolean,
) {
    companion object {
        /**
         * Zero-valued page with no items and hasMore false.
         */
        val EMPTY = ProfileFavoritePage(
            summary = ProfileFavoriteSummary.EMPTY,
            items = emptyList(),
            filteredTotal = 0,
            hidden = 0,
            limit = 0,
            offset = 0,
            hasMore = false,
        )
    }
}
