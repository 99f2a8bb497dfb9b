/*
 * Waits for the optional refresh job, then clears the history-loading flag on a loaded state,
 * adding a toast error when page data failed.
 */
package com.obnetor.xfdm.feature.profile

import kotlinx.coroutines.Job

internal suspend fun ProfileViewModel.finishHistoryRefresh(job: Job?) {
    job?.join()
    while (true) {
        val currentState = uiState.value
        val loadedState = currentState as? ProfileUiState.LoadedState
        val nextState = when {
            loadedState == null -> currentState
            loadedState.pageDataError != null -> loadedState.copy(
                isHistoryLoading = false,
                actionError = "观看历史刷新失败，请稍后重试",
                actionErrorPresentation = ProfileFeedbackPresentation.Toast
            )

            else -> loadedState.copy(isHistoryLoading = false)
        }
        // Retries from a fresh read if another writer changed uiState in between.
        if (uiState.compareAndSet(currentState, nextState)) {
            return
        }
    }
}
