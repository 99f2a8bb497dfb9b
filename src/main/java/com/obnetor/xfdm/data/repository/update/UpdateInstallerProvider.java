package com.obnetor.xfdm.data.repository.update;

import com.obnetor.xfdm.domain.repository.AppUpdateRepository;

import dagger.internal.d;
import dagger.internal.e;

import release.usecase.DismissOptionalUpdateUseCase;

/**
 * Builds a DismissOptionalUpdateUseCase from the app update repository; nothing is cached between calls.
 */
public abstract class UpdateInstallerProvider implements e<DismissOptionalUpdateUseCase> {

    public static DismissOptionalUpdateUseCase provide(AppUpdateRepository appUpdateRepository) {
        return d.d(UpdateFactory.Companion.createUpdateSync(appUpdateRepository));
    }
}
