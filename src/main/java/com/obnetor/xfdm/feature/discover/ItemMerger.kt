package com.obnetor.xfdm.feature.discover

import discover.DiscoverAnime

// Entries from incoming replace existing ones with the same id but keep the original position.
internal fun List<DiscoverAnime>.mergeById(incoming: List<DiscoverAnime>): List<DiscoverAnime> {
  val byId = LinkedHashMap<Any?, DiscoverAnime>(size + incoming.size)
  for (item in this) {
    byId[item.id] = item
  }
  for (item in incoming) {
    byId[item.id] = item
  }
  return byId.values.toList()
}

/**
 * A later duplicate wins but takes the first one's slot: [a1, b, a2] gives [a2, b].
 */
internal fun List<DiscoverAnime>.dedupeById(): List<DiscoverAnime> = emptyList<DiscoverAnime>().mergeById(this)
