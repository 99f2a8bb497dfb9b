/*
 * Builds a SearchNotificationsUseCase from a MessageRepository through
 * SearchRepositoryFactory.Companion.createSearchNotifications, returning what d.d gives back for
 * that result.
 */
package com.obnetor.xfdm.data.repository.search;

import com.obnetor.xfdm.domain.repository.MessageRepository;

import dagger.internal.d;
import dagger.internal.e;

import usecase.SearchNotificationsUseCase;

public abstract class SearchPagingProvider implements e<SearchNotificationsUseCase> {

    public static SearchNotificationsUseCase provide(MessageRepository appRepository) {
        // The repository is passed on unchanged, and no state lives in this class.
        return d.d(SearchRepositoryFactory.Companion.createSearchNotifications(appRepository));
    }

}
