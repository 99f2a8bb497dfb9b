/*
 * Immutable challenge value with its expiry in epoch seconds and an optional request id.
 */
package com.obnetor.xfdm.data.supabase.clienttrust

data class ClientTrustChallenge(
    val value: String,
    val expiresAtEpochSeconds: Long,
    val requestId: String?,
)
