package homefeed

import com.obnetor.xfdm.domain.repository.UserSessionRepository

class ObserveHomeFeedUseCase(
    private val repository: UserSessionRepository
) {
    /**
     * Cached feed first (when there is one), then the refreshed result.
     */
    operator fun invoke() = repository.observeHomeFeed()
}
