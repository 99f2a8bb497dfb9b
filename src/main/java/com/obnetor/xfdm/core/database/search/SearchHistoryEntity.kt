package com.obnetor.xfdm.core.database.search

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The query text is the primary key, so each distinct query string has at most one row.
 */
@Entity(tableName = "search_history")
data class SearchHistoryEntity(
    @PrimaryKey val query: String,
    val searchedAtEpochMillis: Long,
)
