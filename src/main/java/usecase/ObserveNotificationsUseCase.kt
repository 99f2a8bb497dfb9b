/*
 * Returns the repository's observeSearchHistory result directly, with no suspend call.
 */
package usecase

import com.obnetor.xfdm.domain.repository.MessageRepository

class ObserveNotificationsUseCase(
    private val repository: MessageRepository
) {
    operator fun invoke() = repository.observeSearchHistory()
}
