/*
 * Serializable holder for an optional type name; a missing JSON field decodes to null.
 */
package com.obnetor.xfdm.data.supabase.browse

import kotlinx.serialization.Serializable

@Serializable
data class BrowseAnimeTypeDto(
    val name: String? = null,
)
