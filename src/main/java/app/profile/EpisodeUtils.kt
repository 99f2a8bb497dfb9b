/*
 * Decides whether a pending order can still be paid and builds a short episode label.
 * describeEpisode drops a title that isSameEpisode matches to the label, comparing normalized
 * numbers from parseEpisodeNumber where both parse, else whitespace-stripped text.
 */
package app.profile

import app.timestamps.IsoTimestampParser
import com.obnetor.xfdm.domain.model.profile.ProfileOrderStatus
import java.time.Instant

/**
 * Matches the whole whitespace-free string, capturing an integer or decimal number.
 */
private val episodePattern = Regex("^第([0-9]+(?:\\.[0-9]+)?)集$")

private fun stripWhitespace(raw: String): String {
    val out = StringBuilder()
    for (ch in raw) {
        if (!ch.isWhitespace()) out.append(ch)
    }
    return out.toString()
}

/**
 * Normalizes the number so equal values compare equal: 第03集 gives "3" and 第1.50集 gives "1.5".
 */
private fun parseEpisodeNumber(raw: String): String? {
    val match = episodePattern.matchEntire(stripWhitespace(raw)) ?: return null
    val value = match.groupValues[1].toDoubleOrNull() ?: return null
    return if (value % 1.0 == 0.0) {
        value.toLong().toString()
    } else {
        value.toString()
    }
}

fun ProfileOrder.canContinuePayment(): Boolean {
    // A null parse result leaves isExpired false, while an expiry at or before now makes it true.
    val isExpired = IsoTimestampParser.parseOrNull(expiresAt)?.isAfter(Instant.now()) == false
    if (status == ProfileOrderStatus.Pending && !isExpired) {
        val url = payUrl
        if (url != null && !url.isBlank()) {
            return true
        }
    }
    return false
}

fun describeEpisode(episode: ProfileContinueWatchingItem): String {
    val label = "第 ${episode.episodeNumber} 集"
    // The title is only appended when it does not just repeat the episode label.
    val subtitle = episode.episodeTitle
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.takeIf { !isSameEpisode(it, label) }
    return listOfNotNull(label, subtitle).joinToString(" · ")
}

private fun isSameEpisode(first: String, second: String): Boolean {
    val firstNumber = parseEpisodeNumber(first)
    val secondNumber = parseEpisodeNumber(second)
    if (firstNumber != null && secondNumber != null) {
        return firstNumber == secondNumber
    }
    return stripWhitespace(first) == stripWhitespace(second)
}
