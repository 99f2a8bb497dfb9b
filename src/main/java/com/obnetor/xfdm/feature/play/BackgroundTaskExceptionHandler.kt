/*
 * A coroutine context element that reports an uncaught failure in a named background task to the
 * view model as a playback event.
 */
package com.obnetor.xfdm.feature.play

class BackgroundTaskExceptionHandler(
    private val model: PlayViewModel,
    private val taskName: String,
) : kotlin.coroutines.AbstractCoroutineContextElement(kotlinx.coroutines.CoroutineExceptionHandler),
    kotlinx.coroutines.CoroutineExceptionHandler {
    override fun handleException(context: kotlin.coroutines.CoroutineContext, exception: Throwable) {
        // Cancellation is not logged as a failure.
        if (exception !is java.util.concurrent.CancellationException) {
            // Only the task name and the exception's simple class name are recorded. The message
            // and stack trace are not kept.
            model.logPlaybackEvent(
                "background_task_failed",
                "task" to taskName,
                "error_type" to exception::class.java.simpleName,
            )
        }
    }
}
