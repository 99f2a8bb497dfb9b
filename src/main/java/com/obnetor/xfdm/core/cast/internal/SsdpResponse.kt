package com.obnetor.xfdm.core.cast.internal

/** One SSDP search reply or NOTIFY: the description location and its USN / ST (or NT) headers. */
internal data class SsdpResponse(
    val location: String,
    val uniqueServiceName: String?,
    val searchTarget: String?,
)
