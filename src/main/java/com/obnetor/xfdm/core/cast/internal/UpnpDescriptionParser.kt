package com.obnetor.xfdm.core.cast.internal

import java.net.URL

/** Reads a UPnP device description and picks its AVTransport service. */
internal object UpnpDescriptionParser {
    private val serviceBlock = Regex("<(?:[\\w.-]+:)?service(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?service>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    /** Null when the device has no AVTransport service; the control URL is resolved against URLBase or [location]. */
    fun parseDeviceDescription(xml: String, location: String): AvTransportService? {
        val udn = SoapParser.getXmlElementText(xml, "UDN") ?: return null
        val service = serviceBlock.findAll(xml).map { it.groupValues[1] }
            .firstOrNull { SoapParser.getXmlElementText(it, "serviceType")?.contains("AVTransport", ignoreCase = true) == true }
            ?: return null
        val controlUrl = SoapParser.getXmlElementText(service, "controlURL") ?: return null
        val base = SoapParser.getXmlElementText(xml, "URLBase") ?: location
        return AvTransportService(
            udn = udn,
            friendlyName = SoapParser.getXmlElementText(xml, "friendlyName") ?: udn,
            controlUrl = URL(URL(base), controlUrl).toString(),
            serviceType = SoapParser.getXmlElementText(service, "serviceType")!!,
        )
    }
}
