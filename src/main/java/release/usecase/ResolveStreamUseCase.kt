package release.usecase

import com.obnetor.xfdm.domain.repository.ProfileUpdateRepository
import app.update.AppUpdateCheckContext
import app.update.UpdateCheckResult

class ResolveStreamUseCase(
    private val repository: ProfileUpdateRepository
) {
    /**
     * The repository's result is returned unchanged, with no wrapping or retry.
     */
    suspend fun resolve(context: AppUpdateCheckContext): UpdateCheckResult {
        return repository.saveProfile(context)
    }
}
