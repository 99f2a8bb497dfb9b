/*
 * Enumerates the four fields that browse results can be sorted by.
 */
package com.obnetor.xfdm.domain.model.browse

enum class BrowseAnimeSortBy {
    Title,
    ViewCount,
    BangumiScore,
    ReleaseDate
}
