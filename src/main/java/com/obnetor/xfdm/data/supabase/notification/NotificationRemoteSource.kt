/*
 * Notification contract: a live list capped by limit, plus suspending calls that mark one or all
 * notifications read.
 */
package com.obnetor.xfdm.data.supabase.notification

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import notification.XfdmNotification

interface NotificationRemoteSource {
    fun observeNotifications(limit: Int): Flow<List<XfdmNotification>>

    suspend fun markAsRead(notificationId: UUID)

    suspend fun markAllAsRead()
}
