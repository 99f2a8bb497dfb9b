package release.usecase

import com.obnetor.xfdm.domain.repository.ProfileUpdateRepository
import app.update.AppUpdateCheckContext

class ResolveStreamUseCase(
    private val repository: ProfileUpdateRepository
) {
    /**
     * The repository's Result is returned unchanged, with no wrapping or retry.
     */
    suspend fun resolve(context: AppUpdateCheckContext): Result<ResolvedRelease> {
        return repository.saveProfile(context)
    }
}
