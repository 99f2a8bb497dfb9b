/*
 * Kotlinx-serializable pair of nullable url and playlist strings; absent keys decode as null.
 */
package com.obnetor.xfdm.data.supabase.play

import kotlinx.serialization.Serializable

@Serializable
data class AndroidInlinedVariantPlaylistDto(
    val url: String? = null,
    val playlist: String? = null,
)
