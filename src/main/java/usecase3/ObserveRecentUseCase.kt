/*
 * Observes notifications from the repository, passing a limit that defaults to 100 when the caller
 * gives none.
 */
package usecase3

import com.obnetor.xfdm.domain.repository.NotificationRepository

class ObserveRecentUseCase(
    private val repository: NotificationRepository,
) {
    fun observe(limit: Int = 100) = repository.observeNotifications(limit)
}
