/*
 * Turns a ServiceSettingsRepository into a GetServiceStatusUseCase: the parameter goes unchanged
 * to createGetServiceStatusUseCase, and the value d.d returns for that result is what callers get.
 */
package com.obnetor.xfdm.data.repository.status;

import com.obnetor.xfdm.domain.repository.ServiceSettingsRepository;
import com.obnetor.xfdm.domain.usecase.status.GetServiceStatusUseCase;

import dagger.internal.d;
import dagger.internal.e;

/**
 * Builds a GetServiceStatusUseCase through UseCaseFactory.Companion; this class holds no cached
 * result.
 */
public abstract class ServiceStatusUseCaseProvider implements e<GetServiceStatusUseCase> {

    /**
     * Uses the same UseCaseFactory.Companion as the other status providers; only the create method
     * differs.
     */
    public static GetServiceStatusUseCase provide(ServiceSettingsRepository serviceStatusRepository) {
        return d.d(UseCaseFactory.Companion.createGetServiceStatusUseCase(serviceStatusRepository));
    }
}
