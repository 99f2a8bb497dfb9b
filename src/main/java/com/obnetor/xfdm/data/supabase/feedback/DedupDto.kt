/*
 * Holds an optional semantic flag that defaults to null when absent.
 */
package com.obnetor.xfdm.data.supabase.feedback

import kotlinx.serialization.Serializable

@Serializable
data class DedupDto(
    val semantic: Boolean? = null
)
