/*
 * Streams notification lists and marks them read, one by UUID or all at once.
 */
package com.obnetor.xfdm.domain.repository

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import notification.XfdmNotification

interface NotificationRepository {
    /**
     * limit defaults to 100.
     */
    fun observeNotifications(limit: Int = 100): Flow<List<XfdmNotification>>

    suspend fun markAsRead(notificationId: UUID)

    suspend fun markAllAsRead()
}
