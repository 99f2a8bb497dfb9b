/*
 * Builds a FetchProfileUseCase from a LibrarySearchRepository, received as userProfileRepository,
 * through UserUseCaseModule.Companion.createFetchProfile, and returns what d.d gives back.
 */
package com.obnetor.xfdm.data.repository.user;

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository;
import com.obnetor.xfdm.domain.usecase.user.FetchProfileUseCase;

import dagger.internal.d;
import dagger.internal.e;

public abstract class UserAuthUseCaseProvider implements e<FetchProfileUseCase> {
    /**
     * Nothing is kept between calls.
     */
    public static FetchProfileUseCase provide(LibrarySearchRepository userProfileRepository) {
        return d.d(UserUseCaseModule.Companion.createFetchProfile(userProfileRepository));
    }

}
