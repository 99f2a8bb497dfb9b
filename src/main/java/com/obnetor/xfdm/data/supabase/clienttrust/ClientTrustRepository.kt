/*
 * Suspending client-trust contract. requestChallenge and exchange wrap their results in
 * ClientTrustResult, refreshAuthentication returns nothing, and currentAuthUserId may be null.
 */
package com.obnetor.xfdm.data.supabase.clienttrust

interface ClientTrustRepository {
    suspend fun refreshAuthentication()

    suspend fun requestChallenge(metadata: ClientTrustRequestMetadata): ClientTrustResult<ClientTrustChallenge>

    suspend fun exchange(request: ClientTrustExchangeRequest): ClientTrustResult<ClientTrustRemoteSession>

    suspend fun currentAuthUserId(): String?
}
