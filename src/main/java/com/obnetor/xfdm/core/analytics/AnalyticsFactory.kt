/*
 * Hilt module that wires the analytics parts into the singleton component. The initializer and the
 * tracker share one InitializationState and one OpenPanelHolder. The initializer fills the holder
 * with a client and marks the state initialized, and the tracker reads both before sending. The
 * event queue is built from the application context and handed to the initializer together with
 * the sender.
 */
package com.obnetor.xfdm.core.analytics

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@Module
@InstallIn(SingletonComponent::class)
object AnalyticsFactory {
    @Provides
    @Singleton
    fun createRuntimeState(): InitializationState = InitializationState()

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the rest of the scope. Not a
     * binding of its own: the application scope is the app's one CoroutineScope binding.
     */
    fun createScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Provides
    @Singleton
    fun createEventQueue(@ApplicationContext context: Context): PendingEventStore = PersistentEventQueue(context)

    @Provides
    fun createHttpClient(): EventSender = HttpUrlConnectionOpenPanelHttp

    @Provides
    @Singleton
    fun createClientHolder(): OpenPanelHolder = OpenPanelHolder()

    @Provides
    @Singleton
    fun createInitializer(
        runtimeState: InitializationState,
        holder: OpenPanelHolder,
        store: PendingEventStore,
        http: EventSender,
    ): AnalyticsInitializer = OpenPanelInitializer(
        runtimeState = runtimeState,
        holder = holder,
        store = store,
        http = http,
        scope = createScope(),
    )

    @Provides
    @Singleton
    fun createTracker(
        runtimeState: InitializationState,
        holder: OpenPanelHolder,
    ): AnalyticsTracker = OpenPanelAnalyticsTracker(
        runtimeState = runtimeState,
        holder = holder,
    )
}
