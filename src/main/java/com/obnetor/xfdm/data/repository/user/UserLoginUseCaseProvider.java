/*
 * Builds a SignUpUseCase from a LibrarySearchRepository through
 * UserUseCaseModule.Companion.createSignUp and returns what d.d gives back for that result.
 */
package com.obnetor.xfdm.data.repository.user;

import com.obnetor.xfdm.domain.repository.LibrarySearchRepository;
import com.obnetor.xfdm.domain.usecase.user.SignUpUseCase;

import dagger.internal.d;
import dagger.internal.e;

/**
 * Abstract with only a static member.
 */
public abstract class UserLoginUseCaseProvider implements e<SignUpUseCase> {

    public static SignUpUseCase provide(LibrarySearchRepository userProfileRepository) {
        return d.d(UserUseCaseModule.Companion.createSignUp(userProfileRepository));
    }

}
