/*
 * Per-status order tallies, each defaulting to zero; EMPTY is a shared all-zero instance.
 */
package app.profile

data class ProfileOrderCounts(
    val pending: Int = 0,
    val paid: Int = 0,
    val cancelled: Int = 0,
    val expired: Int = 0,
    val refunded: Int = 0,
) {
    companion object {
        val EMPTY: ProfileOrderCounts = ProfileOrderCounts()
    }
}
