package com.obnetor.xfdm.domain.repository;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface UserSessionRepository {
  Flow observeUser();

  /**
   * This suspends; observeUser returns its Flow without suspending.
   */
  Object logout(Continuation continuation);
}
