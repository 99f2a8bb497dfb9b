/*
 * Fetches plans from the remote source, with the call run inside resultOfBridge.
 */
package com.obnetor.xfdm.data.repository.profile

suspend fun ProfileRepositoryImpl.loadPlans() = resultOfBridge {
    remote.fetchPlans()
}
