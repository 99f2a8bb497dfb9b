/*
 * Hilt module for the singleton component that wires badge interfaces to their implementations and
 * builds three badge use cases. The use cases ask for DeviceRegistrationRepository, which the
 * first binding resolves to UserBadgeRepositoryImpl, so all three are built around that class.
 */
package com.obnetor.xfdm.data.repository.badge

import com.obnetor.xfdm.data.local.profile.RoomUserBadgeLocalDataSource
import com.obnetor.xfdm.data.local.profile.UserProfileDao
import com.obnetor.xfdm.data.supabase.badge.BadgeRepository
import com.obnetor.xfdm.data.supabase.badge.SupabaseUserBadgeRemoteDataSource
import com.obnetor.xfdm.domain.repository.DeviceRegistrationRepository
import com.obnetor.xfdm.domain.usecase.badges.ObserveMyBadgesUseCase
import com.obnetor.xfdm.domain.usecase.badges.RefreshMyBadgesUseCase
import com.obnetor.xfdm.domain.usecase.badges.SetPrimaryBadgeUseCase
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class BadgeFactory {
    @Binds
    abstract fun bindDeviceRegistrationRepository(impl: UserBadgeRepositoryImpl): DeviceRegistrationRepository

    @Binds
    abstract fun bindBadgeRepository(impl: SupabaseUserBadgeRemoteDataSource): BadgeRepository

    @Binds
    internal abstract fun bindUserProfileDao(impl: RoomUserBadgeLocalDataSource): UserProfileDao

    companion object {
        /**
         * These providers have no scope annotation, so Dagger builds a new use case object for
         * every injection.
         */
        @Provides
        fun createBadgeReader(repository: DeviceRegistrationRepository): ObserveMyBadgesUseCase =
            ObserveMyBadgesUseCase(repository)

        @Provides
        fun createBadgeWriter(repository: DeviceRegistrationRepository): SetPrimaryBadgeUseCase =
            SetPrimaryBadgeUseCase(repository)

        @Provides
        fun createBadgeSyncer(repository: DeviceRegistrationRepository): RefreshMyBadgesUseCase =
            RefreshMyBadgesUseCase(repository)
    }
}
