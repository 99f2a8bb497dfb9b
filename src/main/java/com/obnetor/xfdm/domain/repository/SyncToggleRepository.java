/*
 * Suspending enable toggle, while getStatus returns an l1_2 directly.
 */
package com.obnetor.xfdm.domain.repository;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.l1_2;

public interface SyncToggleRepository {
  Object setSyncEnabled(boolean enabled, Continuation continuation);

  l1_2 getStatus();
}
