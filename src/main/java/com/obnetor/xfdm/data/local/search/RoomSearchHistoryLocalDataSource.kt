/*
 * Stores search queries through an injected DAO, trimmed and capped at the ten most recent, and
 * exposes them as a stream of plain items. Blank queries are ignored on save and delete. Each save
 * writes the entry first and then trims, so the cap is checked against the new row.
 */
package com.obnetor.xfdm.data.local.search

import com.obnetor.xfdm.core.database.search.SearchHistoryEntity
import app.history.SearchHistoryDao
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class RoomSearchHistoryLocalDataSource @Inject constructor(
    private val dao: SearchHistoryDao,
) : com.obnetor.xfdm.data.local.search.SearchHistoryDao {

    /**
     * One cap serves both the observe limit and the trim after each save, so reads and stored rows
     * agree.
     */
    private val maxHistorySize = 10

    override suspend fun deleteSearchQuery(query: String) {
        // Trimming here matches save's normalization, so deleting " cat " targets the row saved as
        // "cat".
        val normalizedQuery = query.trim()
        if (normalizedQuery.isEmpty()) return
        dao.delete(normalizedQuery)
    }

    override fun observeSearchHistory(): Flow<List<SearchHistoryLocalItem>> {
        // Each emitted entity list is mapped to SearchHistoryLocalItem values, keeping both
        // fields.
        return dao.observeRecent(maxHistorySize)
            .map { entries ->
                entries.map { entry ->
                    SearchHistoryLocalItem(
                        query = entry.query,
                        searchedAtEpochMillis = entry.searchedAtEpochMillis,
                    )
                }
            }
    }

    override suspend fun clearSearchHistory() {
        dao.clear()
    }

    override suspend fun saveSearchQuery(query: String, searchedAtEpochMillis: Long) {
        val normalizedQuery = query.trim()
        if (normalizedQuery.isEmpty()) return

        dao.upsert(
            SearchHistoryEntity(
                query = normalizedQuery,
                searchedAtEpochMillis = searchedAtEpochMillis,
            ),
        )
        // Keep only the most recent entries after each save.
        dao.trimToLatest(maxCount = maxHistorySize)
    }
}
