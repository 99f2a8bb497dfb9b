package usecase3

import com.obnetor.xfdm.domain.repository.NotificationRepository

class MarkAllNotificationsReadUseCase(
    private val repository: NotificationRepository,
) {
    /**
     * Calls markAllAsRead on the repository and returns whatever that call returns.
     */
    suspend fun markAllAsRead() = repository.markAllAsRead()
}
