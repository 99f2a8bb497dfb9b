/*
 * Builds an ObserveNotificationsUseCase from a MessageRepository by calling
 * createSearchResultsUseCase on SearchRepositoryFactory.Companion and returning what d.d gives
 * back.
 */
package com.obnetor.xfdm.data.repository.search;

import com.obnetor.xfdm.domain.repository.MessageRepository;

import dagger.internal.d;
import dagger.internal.e;

import usecase.ObserveNotificationsUseCase;

/**
 * Abstract, so provide is reached statically without an instance.
 */
public abstract class SearchSortProvider implements e<ObserveNotificationsUseCase> {
    public static ObserveNotificationsUseCase provide(MessageRepository appRepository) {
        return d.d(SearchRepositoryFactory.Companion.createSearchResultsUseCase(appRepository));
    }

}
