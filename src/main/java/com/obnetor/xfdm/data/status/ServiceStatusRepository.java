/*
 * Declares suspend-style writes of per-service status values keyed by ServiceId: a long value, two
 * separate boolean flags, and an int value sent together with a boolean, each returning Object
 * through a Continuation.
 */
package com.obnetor.xfdm.data.status;

import com.obnetor.xfdm.domain.model.status.ServiceId;

import kotlin.coroutines.Continuation;

public interface ServiceStatusRepository {
    Object updateLongValue(ServiceId serviceId, long value, Continuation continuation);

    Object updateFlag(ServiceId serviceId, boolean flag, Continuation continuation);

    Object updateSecondaryFlag(ServiceId serviceId, boolean flag, Continuation continuation);

    Object updateIntValue(ServiceId serviceId, int value, boolean flag, Continuation continuation);
}
