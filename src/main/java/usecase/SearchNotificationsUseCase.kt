package usecase

import app.anime.AnimeSearchInput
import com.obnetor.xfdm.domain.repository.MessageRepository

class SearchNotificationsUseCase(
    private val repository: MessageRepository
) {
    /**
     * A blank term becomes null, page is at least 1, and perPage is clamped to 1..60.
     */
    suspend operator fun invoke(input: AnimeSearchInput) = repository.searchAnimes(
        input.copy(
            searchTerm = input.searchTerm?.trim()?.takeIf { it.isNotEmpty() },
            page = input.page.coerceAtLeast(1),
            perPage = input.perPage.coerceIn(1, 60),
        )
    )
}
