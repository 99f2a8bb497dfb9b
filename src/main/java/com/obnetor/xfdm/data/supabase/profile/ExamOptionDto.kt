/*
 * Serializable option pairing a key with text, both defaulting to empty.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.Serializable

@Serializable
data class ExamOptionDto(
    val key: String = "",
    val text: String = ""
)
