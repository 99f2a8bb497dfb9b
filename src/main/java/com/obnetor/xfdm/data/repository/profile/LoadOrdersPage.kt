/*
 * Requests one page from the remote plan listing by limit and offset, inside resultOfBridge.
 */
package com.obnetor.xfdm.data.repository.profile

suspend fun ProfileRepositoryImpl.loadOrdersPage(ordersLimit: Int, ordersOffset: Int) = resultOfBridge {
    remote.loadPlansPage(ordersLimit, ordersOffset)
}
