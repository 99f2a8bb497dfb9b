package com.obnetor.xfdm.core.analytics

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AnalyticsFactory {
    fun createRuntimeState(): InitializationState = InitializationState()

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the rest of the scope.
     */
    fun createScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun createEventQueue(context: Context): PendingEventStore = PersistentEventQueue(context)

    /**
     * Returns the same shared object on every call.
     */
    fun createHttpClient(): EventSender = HttpUrlConnectionOpenPanelHttp

    fun createClientHolder(): OpenPanelHolder = OpenPanelHolder()

    /**
     * The initializer and tracker must get the same runtimeState and holder instances. Otherwise
     * the tracker never sees the client or the initialized flag.
     */
    fun createInitializer(
        runtimeState: InitializationState,
        holder: OpenPanelHolder,
        store: PendingEventStore,
        http: EventSender,
        scope: CoroutineScope,
    ): AnalyticsInitializer = OpenPanelInitializer(
        runtimeState = runtimeState,
        holder = holder,
        store = store,
        http = http,
        scope = scope,
    )

    fun createTracker(
        runtimeState: InitializationState,
        holder: OpenPanelHolder,
    ): AnalyticsTracker = OpenPanelAnalyticsTracker(
        runtimeState = runtimeState,
        holder = holder,
    )
}
