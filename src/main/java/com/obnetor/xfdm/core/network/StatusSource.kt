package com.obnetor.xfdm.core.network

import app.clienttrust.ClientTrustState

/**
 * The client-trust session state; forceRefresh asks for a fresh session instead of the cached one.
 */
interface StatusSource {
    suspend fun fetchStatus(forceRefresh: Boolean = false): ClientTrustState
}
