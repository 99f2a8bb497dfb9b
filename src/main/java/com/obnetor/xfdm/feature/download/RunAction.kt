/*
 * Runs an action and rethrows cancellation so coroutine cancelling still works; any other
 * exception becomes a generic retry message in the state.
 */
package com.obnetor.xfdm.feature.download

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun runAction(
    model: MediaDownloadViewModel,
    block: suspend () -> Unit,
) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        model.state.update { current -> current.copy(message = "操作未完成，请稍后重试") }
    }
}
