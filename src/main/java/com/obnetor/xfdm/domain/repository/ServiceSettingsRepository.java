/*
 * Per-ServiceId suspending setters for a long timeout, an enabled flag, an int retry count with
 * its own boolean, and visibility.
 */
package com.obnetor.xfdm.domain.repository;

import com.obnetor.xfdm.domain.model.status.ServiceId;

import kotlin.coroutines.Continuation;

public interface ServiceSettingsRepository {
  Object setServiceTimeout(ServiceId serviceId, long timeout, Continuation continuation);

  Object setServiceEnabled(ServiceId serviceId, boolean enabled, Continuation continuation);

  /**
   * The boolean here is passed together with the retry count, separately from setServiceEnabled.
   */
  Object setServiceRetry(ServiceId serviceId, int retryCount, boolean enabled, Continuation continuation);

  Object setServiceVisible(ServiceId serviceId, boolean visible, Continuation continuation);
}
