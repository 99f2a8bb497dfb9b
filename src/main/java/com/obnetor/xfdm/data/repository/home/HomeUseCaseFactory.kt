/*
 * Provides the two home-feed use cases, building each one directly from the UserSessionRepository
 * binding in the singleton component. The function names do not match the returned types, and
 * Dagger matches only on return type.
 */
package com.obnetor.xfdm.data.repository.home

import com.obnetor.xfdm.domain.repository.UserSessionRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import homefeed.ObserveHomeFeedUseCase
import homefeed.RefreshHomeFeedUseCase

@Module
@InstallIn(SingletonComponent::class)
abstract class HomeUseCaseFactory {
    companion object {
        @Provides
        fun createHomeBanner(repository: UserSessionRepository): ObserveHomeFeedUseCase = ObserveHomeFeedUseCase(repository)

        @Provides
        fun createHomeFeed(repository: UserSessionRepository): RefreshHomeFeedUseCase = RefreshHomeFeedUseCase(repository)
    }
}
