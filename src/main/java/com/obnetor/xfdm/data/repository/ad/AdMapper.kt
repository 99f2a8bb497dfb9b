package com.obnetor.xfdm.data.repository.ad

import app.timestamps.IsoTimestampParser
import com.obnetor.xfdm.data.supabase.ad.RemoteAdMaterial
import com.obnetor.xfdm.domain.model.ad.AdDelivery
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import dravovex.OperationalAdMaterial
import java.net.URI
import java.time.Instant

/**
 * Null unless this remote row is a well-formed operational material that is active at [now].
 */
fun RemoteAdMaterial.toAdMaterial(now: Instant): OperationalAdMaterial? {
    val placement = AdPlacementCode.fromKey(placementCode)
        ?.takeIf { it.delivery == AdDelivery.OperationalMaterial } ?: return null
    // A time that is present but unparsable rejects the row instead of leaving the window open.
    val starts = startsAt?.let { IsoTimestampParser.parseOrNull(it) ?: return null }
    val expires = expiresAt?.let { IsoTimestampParser.parseOrNull(it) ?: return null }
    // Start is inclusive and expiry exclusive.
    if (starts?.isAfter(now) == true || expires?.isAfter(now) == false) return null
    // Only the click URL is held to https.
    if (id.isBlank() || title.isBlank() || imageUrl.isBlank() || row < 1 || column < 1 || sortOrder < 0 ||
        !isSecureHttpsUrl(clickUrl)
    ) {
        return null
    }
    return OperationalAdMaterial(
        id, placement, row, column, title, imageUrl, clickUrl,
        altText?.trim()?.takeIf { it.isNotEmpty() }, starts, expires, sortOrder,
    )
}

/** True only for a URI that parses after trimming, has scheme https in any case and a host. */
fun isSecureHttpsUrl(url: String): Boolean {
    val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
    return uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()
}
