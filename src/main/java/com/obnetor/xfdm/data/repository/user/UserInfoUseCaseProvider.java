/*
 * Builds an ObserveSessionUseCase from a LibrarySearchRepository, named userProfileRepository
 * here, via UserUseCaseModule.Companion.createObserveSession, returning what d.d gives back.
 */
package com.obnetor.xfdm.data.repository.user;

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository;
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase;

import dagger.internal.d;
import dagger.internal.e;

public abstract class UserInfoUseCaseProvider implements e<ObserveSessionUseCase> {

    public static ObserveSessionUseCase provide(LibrarySearchRepository userProfileRepository) {
        // Each call reaches the module again, because no field caches the result.
        return d.d(UserUseCaseModule.Companion.createObserveSession(userProfileRepository));
    }
}
