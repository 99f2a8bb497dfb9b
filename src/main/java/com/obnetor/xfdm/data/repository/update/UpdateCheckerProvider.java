package com.obnetor.xfdm.data.repository.update;

import com.obnetor.xfdm.domain.repository.AppUpdateRepository;

import dagger.internal.d;
import dagger.internal.e;

import release.usecase.CheckAppUpdateUseCase;

/**
 * Builds a CheckAppUpdateUseCase from the app update repository; each call invokes the factory.
 */
public abstract class UpdateCheckerProvider implements e<CheckAppUpdateUseCase> {
    public static CheckAppUpdateUseCase provide(AppUpdateRepository appUpdateRepository) {
        return d.d(UpdateFactory.Companion.createUpdateCheck(appUpdateRepository));
    }

}
