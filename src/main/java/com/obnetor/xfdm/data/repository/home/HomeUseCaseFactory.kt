package com.obnetor.xfdm.data.repository.home

import com.obnetor.xfdm.domain.repository.UserSessionRepository
import home.HomeBanner
import home.HomeFeedUseCase

/**
 * Each call builds a new use case over the given repository; instances are never shared.
 */
abstract class HomeUseCaseFactory {
    companion object {
        fun createHomeBanner(repository: UserSessionRepository): HomeBanner = HomeBanner(repository)

        fun createHomeFeed(repository: UserSessionRepository): HomeFeedUseCase = HomeFeedUseCase(repository)
    }
}
