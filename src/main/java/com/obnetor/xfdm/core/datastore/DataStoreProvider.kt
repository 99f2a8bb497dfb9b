package com.obnetor.xfdm.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * 通过上下文访问共享的 Preferences DataStore 实例。
 */
@Module
@InstallIn(SingletonComponent::class)
object DataStoreProvider {
    /**
     * 获取用户偏好设置使用的共享 DataStore。
     */
    @Provides
    @Singleton
    fun getDataStore(@ApplicationContext context: Context): DataStore<Preferences> =
        context.userPreferencesDataStore
}
