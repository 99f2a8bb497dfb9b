/*
 * Creates the OpenPanel client once from a normalized config and stores it in the shared holder.
 * Only then does it mark the shared state initialized, so the tracker starts sending.
 */
package com.obnetor.xfdm.core.analytics

import kotlinx.coroutines.CoroutineScope

class OpenPanelInitializer(
    private val runtimeState: InitializationState,
    private val holder: OpenPanelHolder,
    private val store: PendingEventStore,
    private val http: EventSender,
    private val scope: CoroutineScope,
) : AnalyticsInitializer {
    private var attempted = false
    private var succeeded = false

    @Synchronized
    override fun initialize(config: AnalyticsSdkConfig): InitResult {
        if (succeeded) {
            return InitResult.AlreadyInitialized.instance
        }
        // After one failed construction, later calls return Failed without retrying.
        if (attempted) {
            return InitResult.Failed.instance
        }

        // An invalid config returns NotConfigured before attempted is set, so a later call with a
        // valid config can still try.
        val normalized = config.normalized() ?: return InitResult.NotConfigured.instance

        attempted = true
        // runCatching turns an exception from the client constructor into Failed instead of
        // letting it propagate.
        succeeded = runCatching {
            holder.client = OpenPanelClient(
                config = OpenPanelConfig(
                    clientId = normalized.clientId,
                    apiUrl = normalized.apiUrl,
                    channel = normalized.channel,
                    clientSecret = normalized.clientSecret,
                    debugLogging = normalized.debugLogging,
                ),
                http = http,
                store = store,
                scope = scope,
            )
        }.isSuccess

        if (succeeded) {
            runtimeState.markInitialized()
            return InitResult.Initialized.instance
        }

        return InitResult.Failed.instance
    }
}
