/*
 * Builds a FetchNotificationsUseCase from a MessageRepository via
 * SearchRepositoryFactory.Companion.createFetchNotifications and returns what d.d gives back for
 * it.
 */
package com.obnetor.xfdm.data.repository.search;

import com.obnetor.xfdm.domain.repository.MessageRepository;

import dagger.internal.d;
import dagger.internal.e;

import usecase.FetchNotificationsUseCase;

public abstract class SearchQueryProvider implements e<FetchNotificationsUseCase> {

    public static FetchNotificationsUseCase provide(MessageRepository messageRepository) {
        // Each call goes to the factory afresh, since the class stores nothing.
        return d.d(SearchRepositoryFactory.Companion.createFetchNotifications(messageRepository));
    }

}
