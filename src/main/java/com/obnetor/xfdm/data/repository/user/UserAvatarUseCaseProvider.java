/*
 * Builds a ReloadUserUseCase from a LibrarySearchRepository through
 * UserUseCaseModule.Companion.createReloadUser and returns what d.d gives back for that result.
 */
package com.obnetor.xfdm.data.repository.user;

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository;
import com.obnetor.xfdm.domain.usecase.user.ReloadUserUseCase;

import dagger.internal.d;
import dagger.internal.e;

/**
 * Abstract, so only the static provide is used.
 */
public abstract class UserAvatarUseCaseProvider implements e<ReloadUserUseCase> {

    public static ReloadUserUseCase provide(LibrarySearchRepository librarySearchRepository) {
        return d.d(UserUseCaseModule.Companion.createReloadUser(librarySearchRepository));
    }
}
