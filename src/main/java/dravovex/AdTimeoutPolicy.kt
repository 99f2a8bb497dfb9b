/*
 * Returns a timeout only for inventory-unavailable results on the first two attempts, and null
 * otherwise.
 */
package dravovex

object AdTimeoutPolicy {
    fun getTimeoutMillis(result: AdShowResult, attempt: Int): Long? =
        when (result) {
            AdShowResult.InventoryUnavailable -> when (attempt) {
                1 -> 5_000L
                2 -> 15_000L
                else -> null
            }
            else -> null
        }
}
