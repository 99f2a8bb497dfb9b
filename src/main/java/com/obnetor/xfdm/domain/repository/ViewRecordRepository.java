package com.obnetor.xfdm.domain.repository;

import kotlin.coroutines.Continuation;

public interface ViewRecordRepository {
  /**
   * This suspends; it is keyed by a long seriesId.
   */
  Object getSeriesDetail(long seriesId, Continuation<? super SeriesResult> continuation);
}
