/*
 * Trims the id; a blank id returns false without a repository call, otherwise it returns the gated
 * search match result.
 */
package usecase

import com.obnetor.xfdm.domain.repository.MessageRepository

class HasUnreadUseCase(
    private val repository: MessageRepository
) {
    suspend operator fun invoke(messageId: String): Boolean {
        val normalized = messageId.trim()
        if (normalized.isEmpty()) return false
        return repository.hasGatedAnimeSearchMatch(normalized)
    }
}
