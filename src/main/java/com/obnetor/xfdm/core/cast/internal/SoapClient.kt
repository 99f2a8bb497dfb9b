/*
 * Builds and sends UPnP SOAP requests over LanHttpClient, optionally bound to a given Android
 * Network. fetchXml is a plain GET for XML documents. sendSoapAction wraps an action and its
 * arguments in a SOAP envelope, POSTs it to the control URL and returns the raw response body. An
 * HTTP error status becomes a UpnpSoapFault carrying the errorCode that SoapParser reads from the
 * error body.
 */
package com.obnetor.xfdm.core.cast.internal

import android.net.Network

internal class SoapClient(
    private val http: LanHttpClient = LanHttpClient(),
) {
    fun fetchXml(url: String, network: Network?): String = http.get(url, network)

    fun sendSoapAction(
        controlUrl: String,
        serviceType: String,
        action: String,
        arguments: Map<String, String>,
        network: Network? = null,
        timeoutMs: Int? = null,
    ): String {
        // Only values are XML-escaped and keys go in as element names unchanged, so "InstanceID"
        // to "0" becomes <InstanceID>0</InstanceID>.
        val argumentXml = arguments.entries.joinToString(separator = "") { (key, value) ->
            "<$key>${DidlMetadata.escapeXml(value)}</$key>"
        }
        val envelope = buildString {
            append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
            append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">")
            append("<s:Body>")
            append("<u:$action xmlns:u=\"$serviceType\">$argumentXml</u:$action>")
            append("</s:Body></s:Envelope>")
        }
        val response = try {
            val headers = linkedMapOf(
                "Content-Type" to "text/xml; charset=\"utf-8\"",
                "SOAPACTION" to "\"$serviceType#$action\"",
            )
            val body = envelope.toByteArray(Charsets.UTF_8)
            // Leaving timeoutMs out of the call lets LanHttpClient use its own timeout when the
            // caller gives none.
            if (timeoutMs == null) {
                http.post(
                    url = controlUrl,
                    headers = headers,
                    body = body,
                    network = network,
                )
            } else {
                http.post(
                    url = controlUrl,
                    headers = headers,
                    body = body,
                    network = network,
                    timeoutMs = timeoutMs,
                )
            }
        } catch (error: LanHttpStatusException) {
            // upnpErrorCode is null when the body has no errorCode element or its text is not an
            // integer; other exceptions pass through unchanged.
            throw UpnpSoapFault(
                action = action,
                httpStatus = error.status,
                upnpErrorCode = SoapParser.getXmlElementText(error.body, "errorCode")?.toIntOrNull(),
            )
        }
        return response
    }
}
