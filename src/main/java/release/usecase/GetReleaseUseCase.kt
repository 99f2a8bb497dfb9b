package release.usecase

import com.obnetor.xfdm.domain.repository.ProfileUpdateRepository

class GetReleaseUseCase(
    private val repository: ProfileUpdateRepository
) {
    suspend fun getRelease(releaseId: String) {
        // A blank ID throws IllegalArgumentException here instead of reaching the store.
        require(releaseId.isNotBlank()) { "Release ID must not be blank" }
        return repository.updateDisplayName(releaseId)
    }
}
