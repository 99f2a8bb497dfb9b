/*
 * Collects runtime configs, passing each emitted value to the coordinator's onRuntimeConfig as it
 * arrives.
 */
package com.obnetor.xfdm.ad

import dravovex.AndroidAdRuntimeConfig
import kotlinx.coroutines.flow.FlowCollector

internal class StateForwarder(
    private val coordinator: AdCoordinator,
) : FlowCollector<AndroidAdRuntimeConfig> {
    override suspend fun emit(value: AndroidAdRuntimeConfig) {
        coordinator.onRuntimeConfig(value)
    }
}
