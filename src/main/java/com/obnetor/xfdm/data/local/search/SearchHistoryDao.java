/*
 * Stores search queries with their epoch-millisecond timestamps. It can delete one query matched
 * by its text or clear them all, and it exposes the history as a Flow of item lists.
 */
package com.obnetor.xfdm.data.local.search;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface SearchHistoryDao {
    Object clearSearchHistory(Continuation<? super Unit> continuation);

    Object saveSearchQuery(String query, long searchedAtEpochMillis, Continuation<? super Unit> continuation);

    Object deleteSearchQuery(String query, Continuation<? super Unit> continuation);

    Flow<List<SearchHistoryLocalItem>> observeSearchHistory();
}
