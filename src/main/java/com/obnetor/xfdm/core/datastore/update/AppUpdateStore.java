package com.obnetor.xfdm.core.datastore.update;

import kotlin.coroutines.Continuation;

/**
 * Coroutine-based update store, with every result delivered through the Continuation.
 */
public interface AppUpdateStore {
  Object clearUpdateState(Continuation $completion);

  Object loadLastCheck(Continuation $completion);

  Object loadPendingUpdate(Continuation $completion);

  Object loadThrottle(Continuation $completion);

  Object loadUpdateState(Continuation $completion);

  /**
   * Whole seconds since the Unix epoch, the same unit as AppUpdateThrottle.retryAtEpochSeconds,
   * not milliseconds.
   */
  Object saveLastCheck(long epochSeconds, Continuation $completion);

  Object saveThrottle(AppUpdateThrottle throttle, Continuation $completion);

  Object saveUpdateInfo(StoredAppUpdateCache info, Continuation $completion);

  Object saveVersionSkip(String skippedVersion, Continuation $completion);
}
