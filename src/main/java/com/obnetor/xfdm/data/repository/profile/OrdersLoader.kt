/*
 * Fetches one page of history with a null type, using a limit and offset fixed at construction.
 */
package com.obnetor.xfdm.data.repository.profile

internal class OrdersLoader(
    private val repository: ProfileRepositoryImpl,
    private val ordersLimit: Int,
    private val ordersOffset: Int,
) {
    /**
     * Unlike the other loaders here, this takes no scope and returns the remote result without
     * resultOf.
     */
    suspend operator fun invoke() =
        repository.remote.fetchHistoryPage(type = null, limit = ordersLimit, offset = ordersOffset)
}
