/*
 * Serializes to a JSON object keyed p_id, p_show_contributor and p_expected_attribution_version.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default value, so each is always encoded.
 */
@Serializable
internal data class SetContributorVisibilityParams(
    @SerialName("p_id") val id: String,
    @SerialName("p_show_contributor") val showContributor: Boolean,
    @SerialName("p_expected_attribution_version") val expectedAttributionVersion: Int,
)
