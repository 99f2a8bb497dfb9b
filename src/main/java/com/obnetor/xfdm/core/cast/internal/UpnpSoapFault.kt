/*
 * Exception for a failed UPnP action; its message shows "-" when there is no UPnP error code.
 */
package com.obnetor.xfdm.core.cast.internal

internal class UpnpSoapFault(
    val action: String,
    val httpStatus: Int,
    val upnpErrorCode: Int?,
) : IllegalStateException("UPnP $action HTTP $httpStatus error ${upnpErrorCode ?: "-"}")
