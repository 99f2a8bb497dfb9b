/*
 * Holds a parsed update-check answer: decision and reason code, optional minimum version and
 * release, recovery details, an expiry in epoch seconds, and the raw JSON.
 */
package com.obnetor.xfdm.data.supabase.update

data class AppUpdateRemoteResponse(
    val decision: RemoteAppUpdateDecision,
    val reasonCode: String,
    val minimumVersionCode: Int?,
    val requiredBy: RemoteAppUpdateRequiredBy?,
    val recoveryAvailable: Boolean,
    val recoveryAction: RemoteAppUpdateRecoveryAction?,
    val release: AppUpdateRemoteRelease?,
    val validUntilEpochSeconds: Long,
    val rawJson: String,
)
