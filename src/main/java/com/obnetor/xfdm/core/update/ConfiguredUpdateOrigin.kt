package com.obnetor.xfdm.core.update

import java.net.URI
import java.util.Locale

/**
 * The backend origin that the xfdm.supabase.url setting names when it points the app at another
 * server (the replacement backend). Update and patch URLs on exactly that origin (scheme, host and
 * port) pass the HTTPS-origin rules; without the setting nothing more passes.
 */
object ConfiguredUpdateOrigin {
    fun matches(rawUrl: String): Boolean {
        val configured = System.getProperty("xfdm.supabase.url")?.trim() ?: return false
        return runCatching { origin(URI(configured)) == origin(URI(rawUrl)) }.getOrDefault(false)
    }

    private fun origin(uri: URI): Triple<String?, String?, Int> {
        val scheme = uri.scheme?.lowercase(Locale.US)
        val port = if (uri.port != -1) uri.port else if (scheme == "https") 443 else 80
        return Triple(scheme, uri.host?.lowercase(Locale.US), port)
    }
}
