/*
 * Fetches one page of favorites with a null status filter, using a limit and offset fixed when the
 * loader is built, through the repository's resultOf.
 */
package com.obnetor.xfdm.data.repository.profile

import kotlinx.coroutines.CoroutineScope

internal class FavoritesLoader(
    private val repository: ProfileRepositoryImpl,
    private val favoritesLimit: Int,
    private val favoritesOffset: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) =
        repository.resultOf {
            repository.remote.fetchFavoritesByStatus(status = null, limit = favoritesLimit, offset = favoritesOffset)
        }
}
