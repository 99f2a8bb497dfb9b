package com.obnetor.xfdm.data.repository.search

import com.obnetor.xfdm.domain.repository.MessageRepository
import usecase.FetchNotificationsUseCase
import usecase.GetPagedNotificationsUseCase
import usecase.HasUnreadUseCase
import usecase.ObserveNotificationsUseCase
import usecase.SearchNotificationsUseCase
import usecase.SearchPagedUseCase
import usecase.SubmitTextUseCase

/**
 * Each method wraps the given MessageRepository in a new use case on every call; nothing is
 * cached, so repeated calls return separate instances.
 */
abstract class SearchRepositoryFactory {
    companion object {
        fun createSearchQueryUseCase(repository: MessageRepository) = FetchNotificationsUseCase(repository)

        fun createSearchSuggestionsUseCase(repository: MessageRepository) = SubmitTextUseCase(repository)

        fun createSearchResultsUseCase(repository: MessageRepository) = ObserveNotificationsUseCase(repository)

        fun createSearchTagsUseCase(repository: MessageRepository) = SearchNotificationsUseCase(repository)

        fun createSearchFilterUseCase(repository: MessageRepository) = HasUnreadUseCase(repository)

        fun createSearchHistoryUseCase(repository: MessageRepository) = GetPagedNotificationsUseCase(repository)

        fun createSearchTrendingUseCase(repository: MessageRepository) = SearchPagedUseCase(repository)
    }
}
