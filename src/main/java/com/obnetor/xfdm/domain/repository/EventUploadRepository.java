/*
 * A single suspending call that resolves a RankingQuery to a RankingPage.
 */
package com.obnetor.xfdm.domain.repository;

import kotlin.coroutines.Continuation;

import ranking.RankingPage;
import ranking.RankingQuery;

public interface EventUploadRepository {
  Object getRanking(RankingQuery rankQuery, Continuation<? super RankingPage> continuation);
}
