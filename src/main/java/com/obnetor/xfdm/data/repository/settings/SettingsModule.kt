/*
 * Hilt bindings in the singleton component for settings. The local SettingsDao resolves to the
 * DataStore playback QoE sampling source, and SettingsRemoteSource resolves to the Supabase
 * Android app settings source.
 */
package com.obnetor.xfdm.data.repository.settings

import com.obnetor.xfdm.data.local.settings.DataStorePlaybackQoeSamplingLocalDataSource
import com.obnetor.xfdm.data.local.settings.SettingsDao
import com.obnetor.xfdm.data.supabase.settings.SettingsRemoteSource
import com.obnetor.xfdm.data.supabase.settings.SupabaseAndroidAppSettingsRemoteDataSource
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class SettingsModule {
    @Binds
    abstract fun bindSettingsDao(impl: DataStorePlaybackQoeSamplingLocalDataSource): SettingsDao

    @Binds
    abstract fun bindSettingsRemoteSource(impl: SupabaseAndroidAppSettingsRemoteDataSource): SettingsRemoteSource
}
