package com.obnetor.xfdm.core.analytics

/** A named event with a snapshot copy of its attributes. */
@Suppress("unused")
class EventPayload(val name: String, attributes: Map<String, String>) {
    /**
     * toMap copies, so later changes to the caller's map are not seen here.
     */
    val attributes: Map<String, String> = attributes.toMap()
}
