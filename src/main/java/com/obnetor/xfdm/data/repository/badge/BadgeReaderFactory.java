/*
 * Dagger provider that builds a BadgeReader from the injected DeviceRegistrationRepository through
 * BadgeFactory; checkNotNullFromProvides throws if the factory returns null, so the graph never
 * holds a null reader.
 */
package com.obnetor.xfdm.data.repository.badge;

import badgeusecase.BadgeReader;

import com.obnetor.xfdm.domain.repository.DeviceRegistrationRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class BadgeReaderFactory implements Factory {
    public static BadgeReader provideBadgeReader(DeviceRegistrationRepository deviceRegistrationRepository) {
        return (BadgeReader) Preconditions.checkNotNullFromProvides(BadgeFactory.Companion.createBadgeReader(deviceRegistrationRepository));
    }
}
