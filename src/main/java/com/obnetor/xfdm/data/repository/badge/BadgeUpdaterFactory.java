/*
 * Dagger provider that returns a BadgeUpdater, which BadgeFactory creates through
 * createBadgeWriter from the injected DeviceRegistrationRepository; a null result throws instead
 * of being injected.
 */
package com.obnetor.xfdm.data.repository.badge;

import badgeusecase.BadgeUpdater;

import com.obnetor.xfdm.domain.repository.DeviceRegistrationRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public abstract class BadgeUpdaterFactory implements Factory {
    public static BadgeUpdater provideBadgeUpdater(DeviceRegistrationRepository deviceRegistrationRepository) {
        return (BadgeUpdater) Preconditions.checkNotNullFromProvides(BadgeFactory.Companion.createBadgeWriter(deviceRegistrationRepository));
    }
}
