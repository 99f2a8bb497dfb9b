package com.obnetor.xfdm.domain.repository;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface ItemSourceRepository {
  Flow observeItems();

  /**
   * This suspends and resumes once, while observeItems returns its Flow at once.
   */
  Object loadItems(Continuation continuation);
}
