/*
 * Decodes optional ok and error fields, each left null when missing from the JSON.
 */
package com.obnetor.xfdm.data.supabase.update

import kotlinx.serialization.Serializable

@Serializable
internal data class AppUpdateRejectionDto(
    val ok: Boolean? = null,
    val error: String? = null,
)
