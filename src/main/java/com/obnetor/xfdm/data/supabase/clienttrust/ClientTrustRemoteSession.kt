/*
 * Session token with its expiry in epoch seconds, plus optional request and user ids.
 */
package com.obnetor.xfdm.data.supabase.clienttrust

data class ClientTrustRemoteSession(
    val token: String,
    val expiresAtEpochSeconds: Long,
    val requestId: String?,
    val userId: String? = null,
)
