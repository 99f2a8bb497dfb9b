package com.obnetor.xfdm.data.supabase.ranking;

import app.remote.RemotePayload;

import ranking.RankingPage;
import ranking.RankingQuery;

import kotlin.coroutines.Continuation;

/**
 * Suspending call that returns the ranking page for the given query with its raw JSON.
 */
public interface RankingRemoteSource {
    Object fetchRanking(RankingQuery query, Continuation<? super RemotePayload<RankingPage>> continuation);
}
