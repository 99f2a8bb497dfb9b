package com.obnetor.xfdm.domain.repository;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface UserSessionRepository {
  Flow<FeedLoadResult> observeHomeFeed();

  /**
   * This suspends; observeHomeFeed returns its Flow without suspending.
   */
  Object refreshHomeFeed(Continuation<? super FeedLoadResult> continuation);
}
