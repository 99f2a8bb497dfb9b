package com.obnetor.xfdm.feature.discover

import discover.DiscoverAnime

internal object ItemMerger {
  // Entries from incoming replace existing ones with the same id but keep the original position.
  fun mergeById(existing: List<DiscoverAnime>, incoming: List<DiscoverAnime>): List<DiscoverAnime> {
    val byId = LinkedHashMap<Any?, DiscoverAnime>(existing.size + incoming.size)
    for (item in existing) {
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
  fun dedupeById(items: List<DiscoverAnime>): List<DiscoverAnime> = mergeById(emptyList(), items)
}
