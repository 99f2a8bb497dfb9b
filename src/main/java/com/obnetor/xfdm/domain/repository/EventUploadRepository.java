package com.obnetor.xfdm.domain.repository;

import ranking.RankingQuery;

import kotlin.coroutines.Continuation;

public interface EventUploadRepository {
  /**
   * This suspends while taking a RankingQuery; the result arrives through the Continuation.
   */
  Object uploadEvent(RankingQuery rankQuery, Continuation continuation);
}
