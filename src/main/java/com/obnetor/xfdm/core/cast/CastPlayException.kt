/*
 * Carries a cast failure kind and an optional UPnP code; the message shows "-" when there is no
 * code.
 */
package com.obnetor.xfdm.core.cast

class CastPlayException(
    val error: CastEngineError,
    val upnpErrorCode: Int? = null,
    cause: Throwable? = null,
) : Exception("cast play failed: $error ${upnpErrorCode ?: "-"}", cause)
