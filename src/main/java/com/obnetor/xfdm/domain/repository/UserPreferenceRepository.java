/*
 * Exposes preferences as a Flow plus a suspending one-shot load.
 */
package com.obnetor.xfdm.domain.repository;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface UserPreferenceRepository {
  Flow observePreferences();

  Object loadPreferences(Continuation continuation);
}
