/*
 * Outcome of one update check: an available update, possibly served from cache, an unavailable
 * service with a failure kind, or a suppressed optional release.
 */
package app.update

import com.obnetor.xfdm.domain.model.update.AppUpdateCheckFailure

sealed interface UpdateCheckResult {
    /**
     * Every variant carries it, so callers can schedule the next check without matching on the
     * type.
     */
    val nextCheckAtEpochSeconds: Long

    data class Available(
        val update: AppUpdate,
        val fromCache: Boolean,
        override val nextCheckAtEpochSeconds: Long,
    ) : UpdateCheckResult

    data class ServiceUnavailable(
        override val nextCheckAtEpochSeconds: Long,
        val failure: AppUpdateCheckFailure = AppUpdateCheckFailure.Temporary,
    ) : UpdateCheckResult

    data class SuppressedOptional(
        val releaseId: String,
        override val nextCheckAtEpochSeconds: Long,
    ) : UpdateCheckResult
}
