/*
 * Turns a ServiceSettingsRepository, received as serviceStatusRepository, into a
 * GetServiceHistoryUseCase by handing it to createGetServiceHistoryUseCase and returning what d.d
 * gives back for the factory's result.
 */
package com.obnetor.xfdm.data.repository.status;

import com.obnetor.xfdm.domain.repository.ServiceSettingsRepository;
import com.obnetor.xfdm.domain.usecase.status.GetServiceHistoryUseCase;

import dagger.internal.d;
import dagger.internal.e;

/**
 * Builds a GetServiceHistoryUseCase through the static UseCaseFactory.Companion member on every
 * call.
 */
public abstract class ServiceHistoryUseCaseProvider implements e<GetServiceHistoryUseCase> {

    /**
     * Abstract class with a static method, so provide is called on the class name.
     */
    public static GetServiceHistoryUseCase provide(ServiceSettingsRepository serviceStatusRepository) {

        return d.d(UseCaseFactory.Companion.createGetServiceHistoryUseCase(serviceStatusRepository));
    }
}
