/*
 * Holds the arguments for an anime browse call as a kotlinx.serialization class, mapping each
 * Kotlin property to a snake_case key such as page_number or filter_type_id.
 */
package com.obnetor.xfdm.data.supabase.browse

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The defaults ask for the first page of 24 items, sorted by title ascending and limited to
 * published entries. Every other filter starts as null.
 */
@Serializable
internal data class BrowseAnimeRpcParams(
    @SerialName("page_number")
    val pageNumber: Int = 1,
    @SerialName("items_per_page")
    val itemsPerPage: Int = 24,
    @SerialName("sort_by")
    val sortBy: String = "title",
    @SerialName("sort_order")
    val sortOrder: String = "asc",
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
    @SerialName("filter_release_year_lte")
    val releaseYearLte: Int? = null,
)
