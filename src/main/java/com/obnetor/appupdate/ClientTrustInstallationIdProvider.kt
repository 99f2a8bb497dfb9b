/*
 * Implements UpdateChecker by returning the result of ClientTrustStore.loadClientTrust as the
 * installation id, and suspends while that value loads.
 */
package com.obnetor.appupdate

import com.obnetor.xfdm.core.datastore.clienttrust.ClientTrustStore
import com.obnetor.xfdm.core.update.UpdateChecker

internal class ClientTrustInstallationIdProvider(
    private val clientTrustSessionStore: ClientTrustStore
) : UpdateChecker {
    override suspend fun getInstallationId(): String = clientTrustSessionStore.loadClientTrust()
}
