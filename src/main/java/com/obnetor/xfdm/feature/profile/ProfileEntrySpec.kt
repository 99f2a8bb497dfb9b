/*
 * Describes one clickable profile entry by its label, icon, enabled flag and click callback.
 */
package com.obnetor.xfdm.feature.profile

internal data class ProfileEntrySpec(
    val label: String,
    val icon: Int,
    val enabled: Boolean,
    val onClick: () -> Unit,
)
