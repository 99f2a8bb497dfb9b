/*
 * Builds a ChangeAddressUseCase from a LibrarySearchRepository by calling
 * UserUseCaseModule.Companion.createChangeAddress and returning what d.d gives back for it.
 */
package com.obnetor.xfdm.data.repository.user;

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository;
import com.obnetor.xfdm.domain.usecase.user.ChangeAddressUseCase;

import dagger.internal.d;
import dagger.internal.e;

public abstract class UserDeleteUseCaseProvider implements e<ChangeAddressUseCase> {

    public static ChangeAddressUseCase provide(LibrarySearchRepository librarySearchRepository) {
        // The repository is handed on unchanged.
        return d.d(UserUseCaseModule.Companion.createChangeAddress(librarySearchRepository));
    }
}
