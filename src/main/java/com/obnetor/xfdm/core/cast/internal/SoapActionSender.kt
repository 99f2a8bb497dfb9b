package com.obnetor.xfdm.core.cast.internal

/** Sends one AVTransport action to the renderer and returns the response body. */
internal fun interface SoapActionSender {
    fun buildUrl(action: String, arguments: Map<String, String>, timeoutOverride: Int?): String
}
