package com.obnetor.xfdm.data.repository.update;

import com.obnetor.xfdm.domain.repository.ProfileUpdateRepository;

import dagger.internal.d;
import dagger.internal.e;

import release.usecase.GetReleaseUseCase;

/**
 * Builds a GetReleaseUseCase from the profile update repository; nothing is cached between calls.
 */
public abstract class UpdateInstallerProvider implements e<GetReleaseUseCase> {

    public static GetReleaseUseCase provide(ProfileUpdateRepository userProfileRepository) {
        return d.d(UpdateFactory.Companion.createGetRelease(userProfileRepository));
    }
}
