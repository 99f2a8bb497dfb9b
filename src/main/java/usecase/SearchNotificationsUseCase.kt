package usecase

import app.anime.AnimeSearchInput
import com.obnetor.xfdm.domain.repository.MessageRepository

class SearchNotificationsUseCase(
    private val repository: MessageRepository
) {
    /**
     * A blank query becomes null, page is at least 1, and pageSize is clamped to 1..60.
     */
    suspend operator fun invoke(input: AnimeSearchInput) = repository.sendMessage(
        input.copy(
            query = input.query?.trim()?.takeIf { it.isNotEmpty() },
            page = input.page.coerceAtLeast(1),
            pageSize = input.pageSize.coerceIn(1, 60),
        )
    )
}
