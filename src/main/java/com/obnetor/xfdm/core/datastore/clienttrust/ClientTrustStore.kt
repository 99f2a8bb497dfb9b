package com.obnetor.xfdm.core.datastore.clienttrust

/**
 * Coroutine-based store of the client-trust session; loadClientTrust returns the installation id,
 * creating it on first use.
 */
interface ClientTrustStore {
  suspend fun clearSession()

  suspend fun loadClientTrust(): String

  suspend fun loadSession(): StoredClientTrustSession?

  suspend fun saveClientTrust(session: StoredClientTrustSession)
}
