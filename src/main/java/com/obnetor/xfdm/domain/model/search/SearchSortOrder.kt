/*
 * Sort direction for search results, either ascending or descending.
 */
package com.obnetor.xfdm.domain.model.search

enum class SearchSortOrder { Asc, Desc }
