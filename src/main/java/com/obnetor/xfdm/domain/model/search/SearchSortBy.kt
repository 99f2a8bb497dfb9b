/*
 * Fields that search results can be sorted by, independent of direction.
 */
package com.obnetor.xfdm.domain.model.search

enum class SearchSortBy {
    CreatedAt, UpdatedAt, ViewCount, BangumiScore, ReleaseYear, ReleaseDate, Title,
}
