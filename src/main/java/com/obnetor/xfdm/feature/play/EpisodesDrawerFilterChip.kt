package com.obnetor.xfdm.feature.play

/**
 * Filter chip shown in the episodes drawer.
 */
data class EpisodesDrawerFilterChip(
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit,
    val testTag: String? = null,
)
