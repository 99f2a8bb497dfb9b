/*
 * Hilt module in SingletonComponent that provides ImageLoaderFactory as a CoilImageLoaderFactory
 * fed by the monitor's resetFlow. With no scope annotation, each injection gets a new instance.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.core.network.NetworkPathMonitor
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** 网络状态对象的创建工厂 */
@Module
@InstallIn(SingletonComponent::class)
internal object NetworkStateFactory {
    @Provides
    fun createNetworkState(networkPathMonitor: NetworkPathMonitor): ImageLoaderFactory =
        CoilImageLoaderFactory(networkPathMonitor.resetFlow)
}
