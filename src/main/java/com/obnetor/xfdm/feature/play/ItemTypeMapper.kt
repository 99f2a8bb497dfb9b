/*
 * Maps a list index to a type by applying transform to items[index]. The index must be within
 * bounds.
 */
package com.obnetor.xfdm.feature.play

import anime.detail.AnimeEpisode

/** 将索引映射为对应条目的 [transform] 结果。 */
private class ItemTypeMapper(
    private val transform: (AnimeEpisode) -> Any?,
    private val items: List<AnimeEpisode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {return transform(items[index])
    }
}
