/*
 * Wires the notification layer into Hilt's singleton component. Two @Binds methods map the
 * repository and remote-source interfaces to their implementations, and the companion's @Provides
 * methods build five use cases from those bindings. Three use cases take the
 * NotificationRepository built from NotificationRepositoryImpl, while the two taking
 * ObservableListRepository<Boolean> need that type bound elsewhere in the graph.
 */
package com.obnetor.xfdm.data.repository.notification

import com.obnetor.xfdm.data.supabase.notification.NotificationRemoteSource
import com.obnetor.xfdm.data.supabase.notification.SupabaseNotificationRemoteDataSource
import com.obnetor.xfdm.domain.repository.NotificationRepository
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import com.obnetor.xfdm.domain.repository.ObservableListRepository
import usecase3.MarkNotificationReadUseCase
import usecase3.MarkAllNotificationsReadUseCase
import usecase3.ObserveProviderUseCase
import usecase3.ObserveRecentUseCase
import usecase3.RefreshProviderUseCase

/**
 * Factory for creating notification-related use cases.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class NotificationUseCaseFactory {
    /**
     * Dagger supplies NotificationRepositoryImpl whenever NotificationRepository is requested; how
     * long the instance lives follows that class's own scope annotation.
     */
    @Binds
    abstract fun bindNotificationRepository(impl: NotificationRepositoryImpl): NotificationRepository

    @Binds
    abstract fun bindNotificationRemoteSource(impl: SupabaseNotificationRemoteDataSource): NotificationRemoteSource

    /**
     * Providers sit in the companion so Dagger can call them without creating the abstract module,
     * and none is scoped, so each injection gets a new use case.
     */
    companion object {
        @Provides
        fun createNotificationReader(repository: NotificationRepository) =
            MarkAllNotificationsReadUseCase(repository)

        @Provides
        fun createNotificationWriter(repository: NotificationRepository) =
            MarkNotificationReadUseCase(repository)

        @Provides
        fun createNotificationSyncer(provider: ObservableListRepository<Boolean>) =
            ObserveProviderUseCase(provider)

        @Provides
        fun createNotificationMarker(repository: NotificationRepository) =
            ObserveRecentUseCase(repository)

        @Provides
        fun createNotificationPruner(provider: ObservableListRepository<Boolean>) =
            RefreshProviderUseCase(provider)
    }
}
