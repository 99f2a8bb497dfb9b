/*
 * Room row for search history; query is the primary key, so each distinct query string has at most
 * one row.
 */
package com.obnetor.xfdm.core.database.search

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "search_history")
data class SearchHistoryEntity(
    @PrimaryKey @ColumnInfo(name = "query") val query: String,
    @ColumnInfo(name = "searched_at_epoch_millis") val searchedAtEpochMillis: Long,
)
