/*
 * Runs the block for each selected id in set order, then leaves edit mode and clears the
 * selection; if a block throws, that state update is skipped.
 */
package com.obnetor.xfdm.feature.download

import kotlinx.coroutines.flow.update
import app.cache.store.MediaDownloadId

internal suspend fun runForSelected(
    model: MediaDownloadViewModel,
    ids: Set<MediaDownloadId>,
    block: suspend (MediaDownloadId) -> Unit,
) {
    ids.forEach { id ->
        block(MediaDownloadId(id.value))
    }
    model.state.update { current -> current.copy(isEditing = false, selectedIds = emptySet()) }
}
