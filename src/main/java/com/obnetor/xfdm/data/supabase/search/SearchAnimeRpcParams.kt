/*
 * Bundles the arguments of the anime search RPC as one serializable value, each property encoded
 * under its snake_case SerialName key; every argument has a default, so callers set only what they
 * change.
 */
package com.obnetor.xfdm.data.supabase.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults request page 1 of 20 rows, sorted by created_at descending, published only.
 */
@Serializable
internal data class SearchAnimeRpcParams(
    @SerialName("search_term")
    val searchTerm: String? = null,
    @SerialName("page_number")
    val pageNumber: Int = 1,
    @SerialName("items_per_page")
    val itemsPerPage: Int = 20,
    @SerialName("sort_by")
    val sortBy: String = "created_at",
    @SerialName("sort_order")
    val sortOrder: String = "desc",
    @SerialName("filter_type_id")
    val typeId: Long? = null,
    @SerialName("filter_meta_tags")
    val metaTags: List<String>? = null,
    @SerialName("filter_is_finished")
    val isFinished: Boolean? = null,
    @SerialName("filter_only_published")
    val onlyPublished: Boolean = true,
    @SerialName("filter_format")
    val format: String? = null,
    @SerialName("filter_release_year")
    val releaseYear: Int? = null,
)
