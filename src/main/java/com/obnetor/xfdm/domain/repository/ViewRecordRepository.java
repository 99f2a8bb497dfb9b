package com.obnetor.xfdm.domain.repository;

import kotlin.coroutines.Continuation;

public interface ViewRecordRepository {
  /**
   * This suspends; it is keyed by a long animeId, the same type CommentRepository uses.
   */
  Object recordView(long animeId, Continuation continuation);
}
