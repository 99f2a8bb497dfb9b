/*
 * Turns a ServiceSettingsRepository into a GetIncidentDetailUseCase: the argument, named
 * serviceStatusRepository, goes straight to createGetIncidentDetailUseCase, and the factory's
 * result is passed through d.d before being returned.
 */
package com.obnetor.xfdm.data.repository.status;

import com.obnetor.xfdm.domain.repository.ServiceSettingsRepository;
import com.obnetor.xfdm.domain.usecase.status.GetIncidentDetailUseCase;

import dagger.internal.d;
import dagger.internal.e;

/**
 * Reads the static UseCaseFactory.Companion member; builds the incident
 * detail use case.
 */
public abstract class IncidentDetailUseCaseProvider implements e<GetIncidentDetailUseCase> {

    /**
     * Static, so callers need no instance of this abstract class.
     */
    public static GetIncidentDetailUseCase provide(ServiceSettingsRepository serviceStatusRepository) {
        return d.d(UseCaseFactory.Companion.createGetIncidentDetailUseCase(serviceStatusRepository));
    }
}
