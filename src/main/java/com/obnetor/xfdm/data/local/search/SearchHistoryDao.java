package com.obnetor.xfdm.data.local.search;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface SearchHistoryDao {
    Object clearSearchHistory(Continuation continuation);

    /**
     * Deletion takes a timestamp as well as the query, while insertion takes the query alone.
     */
    Object deleteSearchQuery(String query, long timestamp, Continuation continuation);

    Object insertSearchQuery(String query, Continuation continuation);

    Flow observeSearchHistory();
}
