/*
 * Device id access through a suspending fetch, a Flow of the id, and a suspending registration
 * that takes a UUID.
 */
package com.obnetor.xfdm.domain.repository;

import java.util.UUID;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface DeviceRegistrationRepository {
  Object fetchDeviceId(Continuation continuation);

  Flow observeDeviceId();

  Object registerDevice(UUID uuid, Continuation continuation);
}
