package com.obnetor.xfdm.data.repository.notification

import com.obnetor.xfdm.domain.repository.NotificationRepository
import com.obnetor.xfdm.domain.repository.ObservableListRepository
import usecase3.FetchByIdUseCase
import usecase3.FetchCurrentUseCase
import usecase3.ObserveProviderUseCase
import usecase3.ObserveRecentUseCase
import usecase3.RefreshProviderUseCase

/**
 * Factory for creating notification-related use cases.
 */
abstract class NotificationUseCaseFactory {
    /**
     * Each call builds a new use case around the given repository; nothing is cached, so callers
     * never share an instance.
     */
    companion object {
        fun createNotificationReader(repository: NotificationRepository) =
            FetchCurrentUseCase(repository)

        fun createNotificationWriter(repository: NotificationRepository) =
            FetchByIdUseCase(repository)

        fun createNotificationSyncer(provider: ObservableListRepository) =
            ObserveProviderUseCase(provider)

        fun createNotificationMarker(repository: NotificationRepository) =
            ObserveRecentUseCase(repository)

        fun createNotificationPruner(provider: ObservableListRepository) =
            RefreshProviderUseCase(provider)
    }
}
