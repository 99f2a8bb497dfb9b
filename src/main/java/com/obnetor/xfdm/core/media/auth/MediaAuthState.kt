package com.obnetor.xfdm.core.media.auth

/**
 * Result of [MediaAuthorizationCoordinator.onRejected].
 *
 * * [AuthUnmanaged] — the coordinator does not manage this URL; the original failure stands.
 * * [AuthFresh] — a renewed URL to open.
 * * [AuthFailed] — no new URL can be produced; carries the typed reason.
 * * [BudgetSpent] — no further reauthorization is allowed; the original failure stands.
 */
sealed interface MediaAuthState {
    /**
     * Opened once by the data source in place of the rejected URL.
     */
    data class AuthFresh(val url: String) : MediaAuthState

    data class AuthFailed(
        val reason: MediaAuthorizationFailure,
        val retryAfterSeconds: Long?,
    ) : MediaAuthState

    /**
     * The only outcome the data source does not report to the listener.
     */
    data object AuthUnmanaged : MediaAuthState

    data object BudgetSpent : MediaAuthState
}
