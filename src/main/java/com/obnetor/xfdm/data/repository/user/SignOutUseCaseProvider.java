/*
 * Builds a SignOutUseCase from a LibrarySearchRepository and an AdFreeSyncRepository, handing both
 * in that order to UserUseCaseModule.Companion.createSignOut and returning what d.d gives back.
 */
package com.obnetor.xfdm.data.repository.user;

import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository;
import com.obnetor.xfdm.domain.repository.LibrarySearchRepository;
import com.obnetor.xfdm.domain.usecase.user.SignOutUseCase;

import dagger.internal.d;
import dagger.internal.e;

public abstract class SignOutUseCaseProvider implements e<SignOutUseCase> {

    /**
     * This is the only user provider here that takes two repositories.
     */
    public static SignOutUseCase provide(LibrarySearchRepository librarySearchRepository, AdFreeSyncRepository adFreeSyncRepository) {
        return d.d(UserUseCaseModule.Companion.createSignOut(librarySearchRepository, adFreeSyncRepository));
    }

}
