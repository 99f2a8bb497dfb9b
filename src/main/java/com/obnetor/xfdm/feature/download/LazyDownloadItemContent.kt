/*
 * Renders one row of a lazy download list. invoke takes the group at the given index and hands it
 * to DownloadGroupCardWithFlags, along with the shared edit-mode flag, the selection set and the
 * action callbacks.
 */
package com.obnetor.xfdm.feature.download

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.cache.store.MediaDownloadId

internal class LazyDownloadItemContent(
	private val groups: List<MediaDownloadGroupUi>,
	private val isEditMode: Boolean,
	private val selectedIds: Set<MediaDownloadId>,
	private val onItemClick: (MediaDownloadGroupUi) -> Unit,
	private val onSelect: (Any?) -> Unit,
	private val onPause: (Any?) -> Unit,
	private val onResume: (Any?) -> Unit,
	private val onRemove: (Any?) -> Unit,
	private val onRetry: (Any?) -> Unit,
	private val onCancel: (Any?) -> Unit,
	private val onEpisodeAction: (Any?, Any?) -> Unit,
	private val onLeaseRefresh: (Any?) -> Unit,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// The index must fall within groups, because an out-of-range index throws
		// IndexOutOfBoundsException.
		val group = groups[index]
		// Only the click lambda binds this row's group for onItemClick, and every other callback
		// is passed through unchanged.
		DownloadGroupCardWithFlags(
			group,
			isEditMode,
			selectedIds,
			{ onItemClick(group) },
			onSelect,
			onPause,
			onResume,
			onRemove,
			onRetry,
			onCancel,
			onEpisodeAction,
			onLeaseRefresh,
		)
	}
}
