/*
 * Forwards tracker calls to the OpenPanel client in the shared OpenPanelHolder, gated on the
 * shared InitializationState and a local collection switch. Events and screen start/end become
 * track calls, trackEvent becomes identify, and flush resets the client.
 */
package com.obnetor.xfdm.core.analytics

class OpenPanelAnalyticsTracker(
    private val runtimeState: InitializationState,
    private val holder: OpenPanelHolder,
) : AnalyticsTracker {
    @Volatile private var collectionEnabled = false

    override fun setCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    /**
     * Each method here does nothing before initialization, while collection is off, or while
     * holder.client is null.
     */
    override fun setListener(event: EventPayload) {
        if (!runtimeState.isInitialized || !collectionEnabled) {
            return
        }

        holder.client?.track(
            name = event.name,
            properties = event.attributes,
        )
    }

    /**
     * Unlike the other methods, flush checks only initialization, so it still resets the client
     * while collection is off.
     */
    override fun flush() {
        if (!runtimeState.isInitialized) {
            return
        }

        holder.client?.reset()
    }

    override fun trackScreenView(screen: AnalyticsScreen) {
        if (!runtimeState.isInitialized || !collectionEnabled) {
            return
        }

        holder.client?.track(
            name = "screen_start",
            properties = mapOf("screen" to screen.wireName),
        )
    }

    override fun trackEvent(userId: String, properties: Map<String, Any?>) {
        if (!runtimeState.isInitialized || !collectionEnabled) {
            return
        }

        // Each trait value goes through toString(), so a null value is sent as the text "null".
        holder.client?.identify(
            profileId = userId,
            traits = properties.mapValues { it.value.toString() },
        )
    }

    override fun trackScreenExit(screen: AnalyticsScreen) {
        if (!runtimeState.isInitialized || !collectionEnabled) {
            return
        }

        holder.client?.track(
            name = "screen_end",
            properties = mapOf("screen" to screen.wireName),
        )
    }
}
