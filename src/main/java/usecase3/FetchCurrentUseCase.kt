package usecase3

import com.obnetor.xfdm.domain.repository.NotificationRepository

class FetchCurrentUseCase(
    private val repository: NotificationRepository,
) {
    /**
     * Calls clearNotifications on the repository and returns whatever that call returns.
     */
    suspend fun execute() = repository.markAllAsRead()
}
