/*
 * Four integer counts: total, plan, watching, watched; EMPTY zeroes them all.
 */
package app.profile

data class ProfileFavoriteSummary(
    val total: Int,
    val plan: Int,
    val watching: Int,
    val watched: Int,
) {
    companion object {
        val EMPTY = ProfileFavoriteSummary(0, 0, 0, 0)
    }
}
