package app.profile

import com.obnetor.xfdm.domain.model.profile.ProfileOrderStatus

private val episodePattern = Regex("^第([0-9]+(?:\\.[0-9]+)?)集$")

private fun stripWhitespace(raw: String): String {
    val out = StringBuilder()
    for (ch in raw) {
        if (!ch.isWhitespace()) out.append(ch)
    }
    return out.toString()
}

private fun parseEpisodeNumber(raw: String): String? {
    // Whitespace is stripped before matching, so the spaced label "第 1 集" still parses.
    val match = episodePattern.matchEntire(stripWhitespace(raw)) ?: return null
    val value = match.groupValues[1].toDoubleOrNull() ?: return null
    // Whole values drop the fraction, so "第01集" and "第1.0集" both become "1".
    return if (value % 1.0 == 0.0) {
        value.toLong().toString()
    } else {
        value.toString()
    }
}

fun ProfileOrder.canContinuePayment(): Boolean {
    // Requires a pending, unexpired order with a non-blank payment URL.
    if (status == ProfileOrderStatus.Pending && !isExpired) {
        val url = paymentUrl
        if (url != null && !url.isBlank()) {
            return true
        }
    }
    return false
}

fun Episode.displayTitle(): String {
    val label = "第 $number 集"
    // The title is only appended when it does not just repeat the episode label.
    val subtitle = title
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
    // If either side lacks an episode number, the texts are compared ignoring all whitespace.
    return stripWhitespace(first) == stripWhitespace(second)
}
