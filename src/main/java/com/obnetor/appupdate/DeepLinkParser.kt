/*
 * Turns incoming Intents into typed navigation requests for anime pages, notifications, payment
 * results and watch rooms. Each public entry point reads the dedicated Intent extra first and
 * falls back to parsing the data URI, where scheme, host and path segments pick the target. IDs
 * are checked as they are parsed: anime ids by range, notification ids as UUIDs, trade numbers and
 * room ids by trimming. Anything that matches no pattern yields null, so callers can treat null as
 * "not a link for this screen".
 */
package com.obnetor.appupdate

import android.content.Intent
import android.net.Uri
import java.util.Locale
import java.util.UUID

// Anime ids must be positive and fit in an Int.
private fun toValidAnimeId(rawId: Long): Long? = rawId.takeIf { it in 1..Int.MAX_VALUE.toLong() }

/**
 * An extra that is present but outside 1..Int.MAX_VALUE gives null from getAnimeIdExtra, so the
 * data URI is still tried.
 */
fun Intent.parseAnimeIdFromIntent(): Long? = getAnimeIdExtra() ?: data?.let(::parseAnimeIdFromUri)

/**
 * Only two URI shapes are accepted: the https link on the canonical host and the app's scheme with
 * host "anime". Any other URI returns null.
 */
private fun parseAnimeIdFromUri(uri: Uri): Long? {
    val isCanonical = uri.scheme.equals("https", ignoreCase = true) && uri.host.equals("video.example", ignoreCase = true)
    if (isCanonical) {
        val segments = uri.pathSegments
        // The id must be the second path segment, and only when the first segment equals the
        // expected literal; otherwise the custom-scheme check below still runs.
        if (segments.firstOrNull() == "") return segments.getOrNull(1)?.toLongOrNull()?.let { toValidAnimeId(it) }
    }
    if (uri.scheme.equals("", ignoreCase = true) &&
        uri.host.equals("anime", ignoreCase = true)
    ) {
        // Candidates are tried in order: the first path segment, then the animeId, anime_id and
        // last query keys. Each one must parse and pass the range check, so for ".../0?animeId=42"
        // the 0 is rejected and 42 is returned.
        return uri.pathSegments.firstOrNull()?.toLongOrNull()?.let { toValidAnimeId(it) }
            ?: uri.getQueryParameter("animeId")?.toLongOrNull()?.let { toValidAnimeId(it) }
            ?: uri.getQueryParameter("anime_id")?.toLongOrNull()?.let { toValidAnimeId(it) }
            ?: uri.getQueryParameter("")?.toLongOrNull()?.let { toValidAnimeId(it) }
    }
    return null
}

/**
 * A missing extra gives null. A present extra read with the default -1 fails the range check and
 * also gives null.
 */
private fun Intent.getAnimeIdExtra(): Long? {
    if (!hasExtra("com.example.xfdm.extra.ANIME_ID")) return null
    val animeId = getLongExtra("com.example.xfdm.extra.ANIME_ID", -1L)
    return toValidAnimeId(animeId)
}

/**
 * For the "notification" host a malformed or absent UUID segment still yields a match that opens
 * the list. "notifications" never carries an id. Host matching is case-insensitive via
 * Locale.ROOT.
 */
private fun parseNotificationTarget(uri: Uri): NotificationUriMatch? {
    if (uri.scheme.equals("", ignoreCase = true)) {
        when (uri.host?.lowercase(Locale.ROOT)) {
            "notification" -> {
                // runCatching turns the IllegalArgumentException from a bad UUID string into null
                // instead of failing the parse.
                val id = uri.pathSegments.firstOrNull()?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                return NotificationUriMatch(notificationId = id, isOpenList = true)
            }
            "notifications" -> return NotificationUriMatch(notificationId = null, isOpenList = true)
        }
    }
    return null
}

/**
 * A notification id from the extra takes precedence over one parsed from the URI.
 */
internal fun Intent.parseNotificationRequest(): XfdmNotificationDeepLinkRequest? {
    val intentNotificationId = getNotificationIdExtra()
    val intentOpenList = getOpenNotificationsExtra()
    val uri = data
    val uriTarget = uri?.let(::parseNotificationTarget)
    val notificationId = intentNotificationId ?: uriTarget?.notificationId
    val fallbackNotificationsList = uri?.scheme.equals("", ignoreCase = true) &&
        uri?.host.equals("notifications", ignoreCase = true)
    // The third term holds only when no extra and no parsed URI target were found and the URI
    // still names the notifications host.
    val shouldOpenList = (uriTarget?.isOpenList == true) ||
        intentOpenList == true ||
        !(intentNotificationId != null || uriTarget != null || intentOpenList != null || !fallbackNotificationsList)
    // An id wins over list-opening, and the second constructor argument is 0L in both branches.
    return if (notificationId != null) {
        XfdmNotificationDeepLinkRequest(notificationId, 0L)
    } else if (shouldOpenList) {
        XfdmNotificationDeepLinkRequest(null, 0L)
    } else {
        null
    }
}

/**
 * A string that is not a UUID yields null rather than throwing.
 */
private fun Intent.getNotificationIdExtra(): UUID? {
    if (!hasExtra("com.example.xfdm.extra.NOTIFICATION_ID")) return null
    return getStringExtra("com.example.xfdm.extra.NOTIFICATION_ID")?.let { runCatching { UUID.fromString(it) }.getOrNull() }
}

/**
 * Once the key exists it is read with a false default, so callers can tell absent (null) from an
 * explicit false.
 */
private fun Intent.getOpenNotificationsExtra(): Boolean? {
    if (!hasExtra("com.example.xfdm.extra.OPEN_NOTIFICATIONS")) return null
    return getBooleanExtra("com.example.xfdm.extra.OPEN_NOTIFICATIONS", false)
}

/**
 * Each candidate is trimmed and skipped when blank, so "?trade_no=%20&out_trade_no=A1" yields
 * "A1". A URI with the wrong scheme or host returns null.
 */
private fun parsePaymentTradeNo(uri: Uri): String? {
    if (!uri.scheme.equals("", ignoreCase = true) ||
        !uri.host.equals("payment", ignoreCase = true)
    ) {
        return null
    }
    // A payment link without a trade number still yields an empty result so the payment screen opens.
    return uri.pathSegments.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        ?: uri.getQueryParameter("trade_no")?.trim()?.takeIf { it.isNotEmpty() }
        ?: uri.getQueryParameter("out_trade_no")?.trim()?.takeIf { it.isNotEmpty() }
        ?: ""
}

/**
 * A blank extra is already null, so it falls back to the URI. A matching payment URI with no trade
 * number still builds a request, but with a null tradeNo.
 */
fun Intent.parsePaymentResult(): XfdmPaymentDeepLinkRequest? {
    val extraTradeNo = getPaymentTradeNoExtra()
    val uriTradeNo = data?.let(::parsePaymentTradeNo)
    if (extraTradeNo == null && uriTradeNo == null) return null
    val tradeNo = extraTradeNo ?: uriTradeNo
    return XfdmPaymentDeepLinkRequest(tradeNo?.takeIf { it.isNotEmpty() }, 0L)
}

private fun Intent.getPaymentTradeNoExtra(): String? {
    if (!hasExtra("com.example.xfdm.extra.PAYMENT_TRADE_NO")) return null
    return getStringExtra("com.example.xfdm.extra.PAYMENT_TRADE_NO")?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * Only the data URI is consulted; there is no extra for this request type.
 */
fun Intent.parseValraLiaRequest(): ValraLiaDeepLinkRequest? {
    val uri = data ?: return null
    val match = parseValraLiaUri(uri) ?: return null
    return ValraLiaDeepLinkRequest(match.value, 0L)
}

/**
 * Either the app's "watch-room" host uses all of its path segments, or the canonical https host
 * must start with the expected literal segment, which is dropped. The room id is the first
 * remaining segment.
 */
private fun parseValraLiaUri(uri: Uri): StringHolder? {
    val isValraLia = uri.scheme.equals("", ignoreCase = true) &&
        uri.host.equals("watch-room", ignoreCase = true)
    val suffixSegments = when {
        isValraLia -> uri.pathSegments
        uri.scheme.equals("https", ignoreCase = true) && uri.host.equals("video.example", ignoreCase = true) -> {
            val segs = uri.pathSegments
            // An https link whose first segment differs is not a room link, so it returns null
            // instead of producing a holder.
            if (segs.firstOrNull() != "") return null
            segs.drop(1)
        }
        else -> return null
    }
    // A blank or missing room id still returns a holder with a null value, so the request is
    // created without a room.
    val roomId = suffixSegments.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
    return StringHolder(roomId)
}
