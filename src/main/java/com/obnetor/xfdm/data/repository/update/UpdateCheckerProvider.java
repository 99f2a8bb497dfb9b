package com.obnetor.xfdm.data.repository.update;

import com.obnetor.xfdm.domain.repository.ProfileUpdateRepository;

import dagger.internal.d;
import dagger.internal.e;

import release.usecase.ResolveStreamUseCase;

/**
 * Builds a ResolveStreamUseCase from the profile update repository; each call invokes the factory.
 */
public abstract class UpdateCheckerProvider implements e<ResolveStreamUseCase> {
    public static ResolveStreamUseCase provide(ProfileUpdateRepository userProfileRepository) {
        return d.d(UpdateFactory.Companion.createResolveStream(userProfileRepository));
    }

}
