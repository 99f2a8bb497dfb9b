/*
 * Runs block and then resets pending to null in the UI state whether block returns or throws; a
 * thrown exception still propagates.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlinx.coroutines.flow.update

/**
 * 执行一次状态修改;执行结束(成功或抛错)都清掉 pending。
 */
internal suspend fun WatchTogetherViewModel.runPendingBlock(block: suspend () -> Unit) {
    try {
        block()
    } finally {
        mutableUiState.update { it.copy(pending = null) }
    }
}
