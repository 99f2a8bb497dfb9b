package com.obnetor.appupdate

import com.obnetor.xfdm.core.network.NetworkPathMonitor

/** 网络状态对象的创建工厂 */
internal object NetworkStateFactory {
    /**
     * Connectivity changes come only from the monitor's resetFlow.
     */
    fun createNetworkState(networkPathMonitor: NetworkPathMonitor): ConnectivitySource =
        ConnectivitySourceImpl(networkPathMonitor.resetFlow)
}
