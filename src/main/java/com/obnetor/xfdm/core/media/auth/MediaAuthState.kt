package com.obnetor.xfdm.core.media.auth

/**
 * Result of [MediaAuthorizationCoordinator.onRejected].
 *
 * * [Unmanaged] — the coordinator does not manage this URL; the original failure stands.
 * * [Fresh] — a renewed URL to open.
 * * [Failed] — no new URL can be produced; carries the typed reason.
 * * [BudgetSpent] — no further reauthorization is allowed; the original failure stands.
 */
sealed interface MediaAuthState {
    /**
     * Opened once by the data source in place of the rejected URL.
     */
    data class Fresh(val url: String) : MediaAuthState

    data class Failed(
        val reason: MediaAuthorizationFailure,
        val retryAfterSeconds: Long?,
    ) : MediaAuthState

    /**
     * The only outcome the data source does not report to the listener.
     */
    data object Unmanaged : MediaAuthState

    data object BudgetSpent : MediaAuthState
}
