/*
 * Holds the arguments of the discover RPC call under snake_case names; each field has a default,
 * so callers set only the filters they need.
 */
package com.obnetor.xfdm.data.supabase.discover

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DiscoverRpcParams(
    @SerialName("search_term") val searchTerm: String = "",
    @SerialName("page_number") val pageNumber: Int = 1,
    @SerialName("items_per_page") val itemsPerPage: Int = 24,
    @SerialName("sort_by") val sortBy: String = "created_at",
    @SerialName("sort_order") val sortOrder: String = "desc",
    @SerialName("filter_meta_tags") val metaTags: List<String>? = null,
    @SerialName("filter_is_finished") val isFinished: Boolean? = null,
    @SerialName("filter_only_published") val onlyPublished: Boolean = true,
    @SerialName("filter_format") val format: String? = null,
    @SerialName("filter_release_year") val releaseYear: Int? = null,
    @SerialName("filter_release_year_lte") val releaseYearLte: Int? = null,
)
