package release.usecase

import com.obnetor.xfdm.domain.repository.ProfileUpdateRepository

class GetReleaseUseCase(
    private val repository: ProfileUpdateRepository
) {
    suspend fun getRelease(releaseId: String): Result<ReleaseDetail> {
        // A blank ID throws IllegalArgumentException here instead of returning a failed Result.
        require(releaseId.isNotBlank()) { "Release ID must not be blank" }
        return repository.updateDisplayName(releaseId)
    }
}
