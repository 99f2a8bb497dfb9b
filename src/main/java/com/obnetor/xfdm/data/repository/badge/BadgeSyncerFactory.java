/*
 * Dagger provider that builds a BadgeSyncer from the injected DeviceRegistrationRepository through
 * BadgeFactory; checkNotNullFromProvides throws if the factory returns null, so the graph never
 * holds a null syncer.
 */
package com.obnetor.xfdm.data.repository.badge;

import badgeusecase.BadgeSyncer;

import com.obnetor.xfdm.domain.repository.DeviceRegistrationRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class BadgeSyncerFactory implements Factory {
    public static BadgeSyncer provideBadgeSyncer(DeviceRegistrationRepository deviceRegistrationRepository) {
        return (BadgeSyncer) Preconditions.checkNotNullFromProvides(BadgeFactory.Companion.createBadgeSyncer(deviceRegistrationRepository));
    }
}
