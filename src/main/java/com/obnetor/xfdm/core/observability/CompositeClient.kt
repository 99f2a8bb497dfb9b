package com.obnetor.xfdm.core.observability

/**
 * Sends every call to each client in turn. initialize answers with the first client's result: the
 * others only follow it.
 */
internal class CompositeClient(private vararg val clients: Observer) : Observer {
    override fun logEvent(name: String, message: String) = clients.forEach { it.logEvent(name, message) }

    override fun recordError(t: Throwable) = clients.forEach { it.recordError(t) }

    override fun initialize(config: AnalyticsConfig): InitResult =
        clients.map { it.initialize(config) }.first()
}
