/*
 * One page of orders; total defaults to items.size, counts to EMPTY.
 */
package app.profile

data class ProfileOrderPage(
    val items: List<ProfileOrder>,
    val total: Int = items.size,
    val counts: ProfileOrderCounts = ProfileOrderCounts.EMPTY,
    val hasMore: Boolean = false,
)
