/*
 * Immutable payload pairing request metadata with a challenge, its proof and a timestamp.
 */
package com.obnetor.xfdm.data.supabase.clienttrust

data class ClientTrustExchangeRequest(
    val metadata: ClientTrustRequestMetadata,
    val challenge: String,
    val proof: String,
    val timestampEpochSeconds: Long,
)
