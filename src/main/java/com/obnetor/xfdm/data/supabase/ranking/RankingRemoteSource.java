package com.obnetor.xfdm.data.supabase.ranking;

import ranking.RankingQuery;

import kotlin.coroutines.Continuation;

/**
 * Suspending call that returns the ranking for the given query as Object.
 */
public interface RankingRemoteSource {
    Object fetchRanking(RankingQuery query, Continuation continuation);
}
