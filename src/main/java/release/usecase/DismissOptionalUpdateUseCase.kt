package release.usecase

import com.obnetor.xfdm.domain.repository.AppUpdateRepository

class DismissOptionalUpdateUseCase(
    private val repository: AppUpdateRepository
) {
    suspend fun dismissOptionalUpdate(releaseId: String) {
        // A blank ID throws IllegalArgumentException here instead of reaching the store.
        require(releaseId.isNotBlank()) { "Release ID must not be blank" }
        return repository.dismissRelease(releaseId)
    }
}
