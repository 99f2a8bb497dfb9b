/*
 * Records one past search query together with the time it was made, in epoch milliseconds.
 */
package app.anime

data class SearchHistoryItem(
    val query: String,
    val searchedAtEpochMillis: Long,
)
