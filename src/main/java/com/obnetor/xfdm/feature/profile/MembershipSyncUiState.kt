/*
 * Five display states for a membership sync, including retryable failure and missing session.
 */
package com.obnetor.xfdm.feature.profile

enum class MembershipSyncUiState {
    NotRequired,
    Syncing,
    Synced,
    RetryableFailure,
    SessionUnavailable,
}
