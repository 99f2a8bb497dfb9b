/*
 * Serializable avatar reference; missing kind or url decode as null.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.Serializable

@Serializable
data class ExamContributorAvatarDto(
    val kind: String? = null,
    val url: String? = null,
)
