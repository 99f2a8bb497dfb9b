/*
 * Fetches random animes for the page, clamped to 1..20, so 0 becomes 1.
 */
package usecase

import com.obnetor.xfdm.domain.repository.MessageRepository

class GetPagedNotificationsUseCase(
    private val repository: MessageRepository
) {
    suspend operator fun invoke(page: Int) = repository.getRandomAnimes(page.coerceIn(1, 20))
}
