/*
 * Loads exam statistics from the repository's remote source, with the call wrapped in the
 * repository's resultOf.
 */
package com.obnetor.xfdm.data.repository.profile

import kotlinx.coroutines.CoroutineScope

internal class ExamLoader(private val repository: ProfileRepositoryImpl) {
    suspend operator fun invoke(scope: CoroutineScope) =
        repository.resultOf { repository.remote.fetchExamStats() }
}
