package com.obnetor.xfdm.domain.repository

import app.clienttrust.ClientTrustState
import kotlinx.coroutines.flow.StateFlow

interface SyncToggleRepository {
  suspend fun establishSession(force: Boolean): ClientTrustState

  /**
   * status is read without suspending; establishSession suspends.
   */
  val status: StateFlow<ClientTrustState>
}
