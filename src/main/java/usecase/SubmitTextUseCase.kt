/*
 * Trims the id and removes that search history entry; a blank id is ignored and the repository is
 * not touched.
 */
package usecase

import com.obnetor.xfdm.domain.repository.MessageRepository

class SubmitTextUseCase(
    private val repository: MessageRepository
) {
    suspend operator fun invoke(messageId: String) {
        val normalized = messageId.trim()
        if (normalized.isEmpty()) return
        repository.removeSearchHistory(normalized)
    }
}
