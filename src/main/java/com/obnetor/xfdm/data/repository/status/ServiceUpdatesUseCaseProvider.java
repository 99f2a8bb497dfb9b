/*
 * Turns a ServiceSettingsRepository into a GetServiceUpdatesUseCase by passing it to
 * createGetServiceUpdatesUseCase and returning the value d.d gives back for the factory's result.
 */
package com.obnetor.xfdm.data.repository.status;

import com.obnetor.xfdm.domain.repository.ServiceSettingsRepository;
import com.obnetor.xfdm.domain.usecase.status.GetServiceUpdatesUseCase;

import dagger.internal.d;
import dagger.internal.e;

/**
 * Builds a GetServiceUpdatesUseCase through UseCaseFactory.Companion; each call reaches the factory
 * again.
 */
public abstract class ServiceUpdatesUseCaseProvider implements e<GetServiceUpdatesUseCase> {
    /**
     * Holds no fields, so repeated calls keep nothing from earlier ones.
     */
    public static GetServiceUpdatesUseCase provide(ServiceSettingsRepository serviceStatusRepository) {
        return d.d(UseCaseFactory.Companion.createGetServiceUpdatesUseCase(serviceStatusRepository));
    }
}
