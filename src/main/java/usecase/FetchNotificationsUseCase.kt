/*
 * Invoking it clears the repository's history and takes no input.
 */
package usecase

import com.obnetor.xfdm.domain.repository.MessageRepository

class FetchNotificationsUseCase(
    private val repository: MessageRepository
) {
    suspend operator fun invoke() = repository.clearHistory()
}
