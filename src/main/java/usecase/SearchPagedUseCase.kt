/*
 * Trims the query; a blank query yields an empty list with no repository call, otherwise
 * suggestions with the page clamped to 1..20.
 */
package usecase

import com.obnetor.xfdm.domain.repository.MessageRepository

class SearchPagedUseCase(
    private val repository: MessageRepository
) {
    suspend operator fun invoke(query: String, page: Int) = query.trim().let { normalized ->
        if (normalized.isEmpty()) emptyList() else repository.suggestAnimes(normalized, page.coerceIn(1, 20))
    }
}
