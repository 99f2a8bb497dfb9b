package release.usecase

import com.obnetor.xfdm.domain.repository.AppUpdateRepository
import app.update.AppUpdateCheckContext
import app.update.UpdateCheckResult

class CheckAppUpdateUseCase(
    private val repository: AppUpdateRepository
) {
    /**
     * The repository's result is returned unchanged, with no wrapping or retry.
     */
    suspend fun checkAppUpdate(context: AppUpdateCheckContext): UpdateCheckResult {
        return repository.checkForUpdate(context)
    }
}
