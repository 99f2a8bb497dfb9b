package com.obnetor.xfdm.domain.repository;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface ItemSourceRepository {
  Flow<FeedResult> observeSchedule();

  /**
   * This suspends and resumes once, while observeSchedule returns its Flow at once.
   */
  Object refreshSchedule(Continuation<? super FeedResult> continuation);
}
