/*
 * Builds a domain browse page from decoded rows.
 */
package com.obnetor.xfdm.data.supabase.browse

import browse.BrowseAnimePage

object BrowseAnimeRowsMapper {
    /**
     * Total is the first row's totalCount, or zero when the list is empty.
     */
    fun toDomainPage(rows: List<BrowseAnimeRowDto>): BrowseAnimePage {
        return BrowseAnimePage(
            items = rows.map { it.toDomain() },
            total = rows.firstOrNull()?.totalCount ?: 0L,
        )
    }
}
