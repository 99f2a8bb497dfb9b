/*
 * Binds AdProvider to one app-wide TakuAdSdkClient built from the Application context. AdModule
 * passes that instance to AdCoordinator as its sdkClient.
 */
package com.obnetor.xfdm.ad

import android.app.Application
import com.obnetor.xfdm.core.ad.AdProvider
import com.obnetor.xfdm.core.ad.TakuAdSdkClient
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AdSdkModule {

    @Provides
    @Singleton
    fun provideAdSdkClient(
        application: Application,
    ): AdProvider = TakuAdSdkClient(application)
}
