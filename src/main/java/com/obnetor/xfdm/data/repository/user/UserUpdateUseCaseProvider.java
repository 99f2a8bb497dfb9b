/*
 * Builds an ObserveUserUseCase from a LibrarySearchRepository via
 * UserUseCaseModule.Companion.provideObserveUserUseCase, returning what d.d gives back for it.
 */
package com.obnetor.xfdm.data.repository.user;

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository;
import com.obnetor.xfdm.domain.usecase.user.ObserveUserUseCase;

import dagger.internal.d;
import dagger.internal.e;

/**
 * Abstract, so provide is called on the class without an instance.
 */
public abstract class UserUpdateUseCaseProvider implements e<ObserveUserUseCase> {

    public static ObserveUserUseCase provide(LibrarySearchRepository librarySearchRepository) {
        return d.d(UserUseCaseModule.Companion.provideObserveUserUseCase(librarySearchRepository));
    }
}
