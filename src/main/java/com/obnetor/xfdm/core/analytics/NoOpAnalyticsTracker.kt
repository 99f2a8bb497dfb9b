/*
 * An AnalyticsTracker whose every method returns Unit at once, so callers can hold a tracker that
 * sends and stores nothing.
 */
package com.obnetor.xfdm.core.analytics

object NoOpAnalyticsTracker : AnalyticsTracker {
    override fun setListener(event: EventPayload) = Unit

    override fun flush() = Unit

    override fun trackScreenView(screen: AnalyticsScreen) = Unit

    override fun trackEvent(userId: String, properties: Map<String, Any?>) = Unit

    override fun setCollectionEnabled(enabled: Boolean) = Unit

    override fun trackScreenExit(screen: AnalyticsScreen) = Unit
}
