/*
 * Plain record of one stored search query and its epoch-millisecond timestamp.
 */
package com.obnetor.xfdm.data.local.search

internal data class SearchHistoryLocalItem(
    val query: String,
    val searchedAtEpochMillis: Long,
)
