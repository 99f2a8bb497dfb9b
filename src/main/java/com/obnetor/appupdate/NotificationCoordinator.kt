package com.obnetor.appupdate

import com.obnetor.xfdm.domain.repository.NotificationRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import notification.XfdmNotification

/**
 * Posts the account's unread in-app notifications as local system notifications while the app
 * is in the foreground. Each notification is posted once; the shown ids are kept in
 * [LocalNotificationHistory].
 */
@Singleton
class NotificationCoordinator @Inject constructor(
    private val notificationRepository: NotificationRepository,
    private val localNotificationManager: LocalNotificationManager,
    private val history: LocalNotificationHistory,
    private val applicationScope: CoroutineScope,
) {
    private var job: Job? = null

    /** (Re)starts following the notification feed, so its unread items are checked again (e.g. once posting is granted). */
    fun refresh() {
        job?.cancel()
        job = applicationScope.launch {
            notificationRepository.observeNotifications(NOTIFICATION_LIMIT).collect { notifications ->
                if (!localNotificationManager.canShowNotifications()) return@collect
                // The repository's Java form hands out an untyped flow of the feed.
                @Suppress("UNCHECKED_CAST")
                (notifications as List<XfdmNotification>)
                    .filter { !it.isRead && !history.isShown(it.id.toString()) }
                    .forEach { notification ->
                        localNotificationManager.showNotification(notification)
                        history.markShown(notification.id.toString())
                    }
            }
        }
    }

    /** Stops following the feed until the next [refresh]. */
    fun pause() {
        job?.cancel()
        job = null
    }

    private companion object {
        const val NOTIFICATION_LIMIT = 100
    }
}
