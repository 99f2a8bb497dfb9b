/*
 * Exposes whether notifications can be shown as a read-only state flow from a single injected
 * instance. The value is sampled at construction and changes only when refresh is called. Because
 * it is a StateFlow, refreshing to the same value emits nothing new.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.domain.repository.ObservableListRepository

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
internal class XfdmNotificationSystemStatusProvider @Inject constructor(
    private val localNotificationManager: LocalNotificationManager
) : ObservableListRepository<Boolean> {
    private val statusFlow = MutableStateFlow(localNotificationManager.canShowNotifications())

    override fun observeItems(): Flow<Boolean> = statusFlow.asStateFlow()

    override fun refresh() {
        statusFlow.value = localNotificationManager.canShowNotifications()
    }
}
