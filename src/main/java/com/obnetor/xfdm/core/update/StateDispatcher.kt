/*
 * Passes install state changes, with an optional Intent, to the single registered callback and
 * logs each delivery or drop. A state dispatched while no listener is set is logged and discarded,
 * not queued. Calling setListener replaces any earlier callback, and passing null detaches it.
 */
package com.obnetor.xfdm.core.update

import android.content.Intent

/**
 * Singleton state dispatcher.
 * Supports only one state listener at a time.
 */
object StateDispatcher {
    /**
     * Volatile, so a listener set on one thread is seen by dispatch on another.
     */
    @Volatile
    private var listener: ((PackageInstallState, Intent?) -> Unit)? = null

    fun dispatch(
        state: PackageInstallState,
        extra: Intent? = null,
    ) {
        // The field is read once, so the null check and the call use the same callback even if
        // setListener runs in between.
        val callback = listener
        if (callback == null) {
            UpdateTraceLogger.warn(
                "dispatcher_dropped",
                "stage" to state.stage,
                "session" to state.sessionId,
                "had_confirm_intent" to (extra != null),
            )
            return
        }
        UpdateTraceLogger.info(
            "dispatcher_delivered",
            "stage" to state.stage,
            "session" to state.sessionId,
            "had_confirm_intent" to (extra != null),
        )
        callback(state, extra)
    }

    fun setListener(callback: ((PackageInstallState, Intent?) -> Unit)?) {
        UpdateTraceLogger.info(
            "dispatcher_listener_changed",
            "attached" to (callback != null),
            "replaced_existing" to (listener != null),
        )
        listener = callback
    }
}
