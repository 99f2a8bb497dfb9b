/*
 * Builds a GetPagedNotificationsUseCase from a MessageRepository by calling
 * createSearchHistoryUseCase on SearchRepositoryFactory.Companion, returning what d.d gives back.
 */
package com.obnetor.xfdm.data.repository.search;

import com.obnetor.xfdm.domain.repository.MessageRepository;

import dagger.internal.d;
import dagger.internal.e;

import usecase.GetPagedNotificationsUseCase;

public abstract class SearchSuggestionProvider implements e<GetPagedNotificationsUseCase> {
    public static GetPagedNotificationsUseCase provide(MessageRepository appRepository) {
        // No field holds the result between calls.
        return d.d(SearchRepositoryFactory.Companion.createSearchHistoryUseCase(appRepository));
    }
}
