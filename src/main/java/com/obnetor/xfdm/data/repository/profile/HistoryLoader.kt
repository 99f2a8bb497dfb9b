/*
 * Fetches one page of records from the repository's remote source, wrapped in the repository's
 * resultOf, with a limit and offset fixed when the loader is built.
 */
package com.obnetor.xfdm.data.repository.profile

import kotlinx.coroutines.CoroutineScope

internal class HistoryLoader(
    private val repository: ProfileRepositoryImpl,
    private val historyLimit: Int,
    private val historyOffset: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) =
        repository.resultOf { repository.remote.fetchRecords(limit = historyLimit, offset = historyOffset) }
}
