/*
 * Hilt module in the singleton component that builds seven use cases, each constructed directly
 * from the MessageRepository that Hilt injects. None of the providers carries a scope annotation,
 * so every injection point receives a fresh use-case instance wrapping that repository.
 */
package com.obnetor.xfdm.data.repository.search

import com.obnetor.xfdm.domain.repository.MessageRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import usecase.FetchNotificationsUseCase
import usecase.GetPagedNotificationsUseCase
import usecase.HasUnreadUseCase
import usecase.ObserveNotificationsUseCase
import usecase.SearchNotificationsUseCase
import usecase.SearchPagedUseCase
import usecase.SubmitTextUseCase

@Module
@InstallIn(SingletonComponent::class)
abstract class SearchRepositoryFactory {
    /**
     * The providers live in the companion object because the module class is abstract and is never
     * instantiated, so Dagger calls them statically.
     */
    companion object {
        @Provides
        fun createSearchQueryUseCase(repository: MessageRepository) = FetchNotificationsUseCase(repository)

        @Provides
        fun createSearchSuggestionsUseCase(repository: MessageRepository) = SubmitTextUseCase(repository)

        @Provides
        fun createSearchResultsUseCase(repository: MessageRepository) = ObserveNotificationsUseCase(repository)

        @Provides
        fun createSearchTagsUseCase(repository: MessageRepository) = SearchNotificationsUseCase(repository)

        @Provides
        fun createSearchFilterUseCase(repository: MessageRepository) = HasUnreadUseCase(repository)

        @Provides
        fun createSearchHistoryUseCase(repository: MessageRepository) = GetPagedNotificationsUseCase(repository)

        @Provides
        fun createSearchTrendingUseCase(repository: MessageRepository) = SearchPagedUseCase(repository)
    }
}
