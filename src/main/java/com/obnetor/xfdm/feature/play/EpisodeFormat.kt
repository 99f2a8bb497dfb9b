/*
 * Maps free-form episode kind strings onto a small set of category keys, then uses those keys to
 * label single episodes and to bucket a list into ordered, titled groups.
 */
package com.obnetor.xfdm.feature.play

import anime.detail.AnimeEpisode

fun AnimeEpisode.formatEpisodeLabel(withPrefix: Boolean): String {
    // Whole numbers print without a decimal (12.0 gives "12"), fractional ones keep one decimal
    // (2.5 gives "2.5"), and a missing number becomes "?".
    val number = episodeNumber?.toDouble()?.let { value ->
        if (value % 1.0 == 0.0) value.toInt().toString() else String.format("%.1f", value)
    } ?: "?"
    if (!withPrefix) return number
    val key = categoryKey()
    // A movie numbered 1 or unknown shows only "剧场版", while movie 2 shows "剧场版2". Main episodes
    // show the bare number.
    return when (key) {
        "ova", "oad", "sp" -> "${categoryLabel(key)}$number"
        "movie" -> if (number == "1" || number == "?") categoryLabel(key) else "${categoryLabel(key)}$number"
        "main" -> number
        else -> "${categoryLabel(key)}$number"
    }
}

fun List<AnimeEpisode>.groupByCategory(): List<EpisodeKindGroup> {
    if (isEmpty()) return emptyList()
    // The insertion-ordered map keeps episodes inside each group in their original list order.
    val grouped = linkedMapOf<String, MutableList<AnimeEpisode>>()
    forEach { episode ->
        val key = episode.categoryKey()
        grouped.getOrPut(key) { mutableListOf() }.add(episode)
    }
    // Known groups sort main, ova, oad, movie, sp. Unknown keys all rank 50 and fall back to
    // alphabetical order, so "pv" comes before "trailer".
    return grouped.entries
        .sortedWith(compareBy<Map.Entry<String, MutableList<AnimeEpisode>>> { sortOrder(it.key) }.thenBy { it.key })
        .map { (key, episodes) -> EpisodeKindGroup(key = key, title = categoryLabel(key), items = episodes) }
}

/** Normalizes the episode kind to one of "main", "ova", "oad", "sp", "movie" or the lowercased raw kind. */
fun AnimeEpisode.categoryKey(): String {
    val normalized = kind
        ?.trim()
        ?.lowercase()
        .orEmpty()
    return when (normalized) {
        "main", "tv", "episode", "ep", "", "单话", "本篇", "正片" -> "main"
        "ova" -> "ova"
        "oad" -> "oad"
        "sp", "special", "特别篇" -> "sp"
        "movie", "theatrical", "剧场版" -> "movie"
        else -> normalized
    }
}

/**
 * Unknown keys are shown uppercased, so the raw kind "pv" becomes "PV".
 */
fun categoryLabel(key: String): String = when (key) {
    "ova" -> "OVA"
    "oad" -> "OAD"
    "sp" -> "SP"
    "movie" -> "剧场版"
    "main" -> "单话"
    else -> key.uppercase()
}

private fun sortOrder(category: String): Int = when (category) {
    "main" -> 0
    "ova" -> 1
    "oad" -> 2
    "movie" -> 3
    "sp" -> 4
    else -> 50
}
