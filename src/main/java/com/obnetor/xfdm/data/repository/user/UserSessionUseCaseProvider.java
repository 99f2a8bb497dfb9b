/*
 * Builds an UpdateProfileUseCase from a LibrarySearchRepository by calling
 * provideUpdateProfileUseCase on UserUseCaseModule.Companion, then returns what d.d gives back for
 * it.
 */
package com.obnetor.xfdm.data.repository.user;

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository;
import com.obnetor.xfdm.domain.usecase.user.UpdateProfileUseCase;

import dagger.internal.d;
import dagger.internal.e;

public abstract class UserSessionUseCaseProvider implements e<UpdateProfileUseCase> {

    public static UpdateProfileUseCase provide(LibrarySearchRepository librarySearchRepository) {
        // No state is held between calls.
        return d.d(UserUseCaseModule.Companion.provideUpdateProfileUseCase(librarySearchRepository));
    }
}
