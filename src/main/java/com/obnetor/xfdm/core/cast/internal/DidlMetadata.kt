/*
 * Builds the DIDL-Lite XML string for one video item from its URL, title, MIME type and optional
 * cover, and passes each interpolated value through escapeXml first.
 */
package com.obnetor.xfdm.core.cast.internal

/** DIDL-Lite item sent as CurrentURIMetaData with SetAVTransportURI. */
internal object DidlMetadata {
    fun build(url: String, title: String, mimeType: String, coverUrl: String?): String = buildString {
        append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" ")
        append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">")
        append("<item id=\"0\" parentID=\"-1\" restricted=\"1\">")
        append("<dc:title>${escapeXml(title)}</dc:title>")
        append("<upnp:class>object.item.videoItem</upnp:class>")
        // No cover element is written when coverUrl is null.
        coverUrl?.let { append("<upnp:albumArtURI>${escapeXml(it)}</upnp:albumArtURI>") }
        append("<res protocolInfo=\"http-get:*:${escapeXml(mimeType)}:*\">${escapeXml(url)}</res>")
        append("</item></DIDL-Lite>")
    }

    /**
     * & is replaced first so that the entities added by the later replacements are not escaped
     * again; for example, a<b becomes a&lt;b.
     */
    fun escapeXml(value: String): String = value
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")
}
