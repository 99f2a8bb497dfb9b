/*
 * Lists the license states of an offline download. Only Ready carries data, an offline playback
 * plan and an update flag; every other state is a data object with no fields.
 */
package app.cache.store

sealed interface LicenseState {
    data object NotDownloaded : LicenseState
    data object AwaitingAuthorization : LicenseState
    data object RenewalServiceUnavailable : LicenseState
    data object RenewalFailed : LicenseState
    data object Revoked : LicenseState
    data object LeaseExpired : LicenseState
    data object ClockRollback : LicenseState
    data object OwnerMismatch : LicenseState
    data object Incomplete : LicenseState
    data class Ready(
        val plan: OfflinePlaybackPlan,
        val updateAvailable: Boolean
    ) : LicenseState
}
