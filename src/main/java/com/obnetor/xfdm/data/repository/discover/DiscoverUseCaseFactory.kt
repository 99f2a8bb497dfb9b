/*
 * Hilt module in the singleton component that builds the four discover use cases, each wrapping
 * the graph's MediaUploadRepository binding. The provider methods sit in a companion object, so
 * Hilt calls them without an instance of the abstract module class. No scope annotation is
 * present, so each injection site gets a new use case, though all of them share the same
 * repository binding.
 */
package com.obnetor.xfdm.data.repository.discover

import com.obnetor.xfdm.domain.repository.MediaUploadRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverFeedUseCase
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverGenreOptionsUseCase
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverItemsUseCase
import com.obnetor.xfdm.domain.usecase.discover.GetDiscoverSectionUseCase

@Module
@InstallIn(SingletonComponent::class)
abstract class DiscoverUseCaseFactory {

    companion object {

        @Provides
        fun createBrowseUseCase(repository: MediaUploadRepository): GetDiscoverItemsUseCase {
            return GetDiscoverItemsUseCase(repository)
        }

        @Provides
        fun createGenreOptionsUseCase(repository: MediaUploadRepository): GetDiscoverGenreOptionsUseCase {
            return GetDiscoverGenreOptionsUseCase(repository)
        }

        @Provides
        fun createRecentlyUpdatedUseCase(repository: MediaUploadRepository): GetDiscoverSectionUseCase {
            return GetDiscoverSectionUseCase(repository)
        }

        @Provides
        fun createMetaTagsUseCase(repository: MediaUploadRepository): GetDiscoverFeedUseCase {
            // The method name says meta tags, but it returns GetDiscoverFeedUseCase, so callers
            // must inject that type.
            return GetDiscoverFeedUseCase(repository)
        }
    }
}
