/*
 * Carries four strings identifying one renderer service, compared by value.
 */
package com.obnetor.xfdm.core.cast.internal

internal data class AvTransportService(
    val udn: String,
    val friendlyName: String,
    val controlUrl: String,
    val serviceType: String,
)
