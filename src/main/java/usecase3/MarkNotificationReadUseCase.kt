/*
 * Marks one notification as read by its UUID, passing the call straight to the notification
 * repository.
 */
package usecase3

import com.obnetor.xfdm.domain.repository.NotificationRepository
import java.util.UUID

class MarkNotificationReadUseCase(
    private val repository: NotificationRepository
) {
    suspend fun markAsRead(id: UUID) = repository.markAsRead(id)
}
