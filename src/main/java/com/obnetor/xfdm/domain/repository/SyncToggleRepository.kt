package com.obnetor.xfdm.domain.repository

import app.clienttrust.ClientTrustState
import kotlinx.coroutines.flow.StateFlow

interface SyncToggleRepository {
  /**
   * The client-trust session state; establishSession suspends and returns the state it reached.
   */
  val status: StateFlow<ClientTrustState>

  suspend fun establishSession(force: Boolean): ClientTrustState
}
