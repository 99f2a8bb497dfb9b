package homefeed

import com.obnetor.xfdm.domain.repository.UserSessionRepository

class RefreshHomeFeedUseCase(
    private val repository: UserSessionRepository
) {
    suspend operator fun invoke() = repository.refreshHomeFeed()
}
