/*
 * Builds a HasUnreadUseCase from a MessageRepository through
 * SearchRepositoryFactory.Companion.createHasUnread, returning what d.d gives back for it.
 */
package com.obnetor.xfdm.data.repository.search;

import com.obnetor.xfdm.domain.repository.MessageRepository;

import dagger.internal.d;
import dagger.internal.e;

import usecase.HasUnreadUseCase;

public abstract class SearchFilterProvider implements e<HasUnreadUseCase> {

    public static HasUnreadUseCase provide(MessageRepository appRepository) {
        // Nothing is cached here; every provide call reaches the factory.
        return d.d(SearchRepositoryFactory.Companion.createHasUnread(appRepository));
    }

}
