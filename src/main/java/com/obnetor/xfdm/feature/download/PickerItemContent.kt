/*
 * Renders one picker row per lazy list index and marks it selected when its id is in the ready
 * state's selection set.
 */
package com.obnetor.xfdm.feature.download

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PickerItemContent(
    private val items: List<DownloadEpisodeOptionUi>,
    private val selection: PickerUiState.ReadyState,
    private val isReadOnly: Boolean,
    private val onClick: (Long) -> Unit,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        DownloadEpisodeRow(
            episode = episode,
            isSelected = selection.selectedEpisodeIds.contains(episode.id),
            enabled = !isReadOnly,
            onClick = { onClick(episode.id) },
        )
    }
}
