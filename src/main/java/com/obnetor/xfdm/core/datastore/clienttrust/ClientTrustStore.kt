package com.obnetor.xfdm.core.datastore.clienttrust

interface ClientTrustStore {
  suspend fun clearSession()

  /**
   * The installation id, created and stored on first use.
   */
  suspend fun loadClientTrust(): String

  suspend fun loadSession(): StoredClientTrustSession?

  suspend fun saveClientTrust(session: StoredClientTrustSession)
}
