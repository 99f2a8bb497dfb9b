/*
 * Builds an UploadAvatarUseCase from a LibrarySearchRepository via
 * UserUseCaseModule.Companion.provideUploadAvatarUseCase and returns what d.d gives back for that
 * result.
 */
package com.obnetor.xfdm.data.repository.user;

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository;
import com.obnetor.xfdm.domain.usecase.user.UploadAvatarUseCase;

import dagger.internal.d;
import dagger.internal.e;

public abstract class UserSettingsUseCaseProvider implements e<UploadAvatarUseCase> {

    /**
     * The repository passes to the module unchanged.
     */
    public static UploadAvatarUseCase provide(LibrarySearchRepository librarySearchRepository) {
        return d.d(UserUseCaseModule.Companion.provideUploadAvatarUseCase(librarySearchRepository));
    }
}
