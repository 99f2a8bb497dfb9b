/*
 * Builds a SearchPagedUseCase from a MessageRepository; the factory method called is
 * createSearchTrendingUseCase on SearchRepositoryFactory.Companion, and what d.d gives back is
 * returned.
 */
package com.obnetor.xfdm.data.repository.search;

import com.obnetor.xfdm.domain.repository.MessageRepository;

import dagger.internal.d;
import dagger.internal.e;

import usecase.SearchPagedUseCase;

public abstract class SearchResultProvider implements e<SearchPagedUseCase> {

    public static SearchPagedUseCase provide(MessageRepository appRepository) {
        return d.d(SearchRepositoryFactory.Companion.createSearchTrendingUseCase(appRepository));
    }
}
