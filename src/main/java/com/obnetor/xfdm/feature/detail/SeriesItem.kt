package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import anime.detail.MediaRecord

class SeriesItem(
    private val seriesList: List<MediaRecord>,
    private val selectedSeriesId: Long,
    private val onSelectSeriesId: (Long) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val series = seriesList[index]
        // The selected series gets no click handler, so choosing it again never calls
        // onSelectSeriesId.
        val interactive = series.id != selectedSeriesId
        renderLabeledSwitch(
            title = formatTitle(series),
            selected = series.id == selectedSeriesId,
            modifier = if (interactive) {
                // Clicks are debounced. Test tags differ for the current series, so tests can tell
                // the two states apart.
                Modifier
                    .testTag("anime-detail-series-${series.id}")
                    .debouncedClickableNoIndication { onSelectSeriesId(series.id) }
            } else {
                Modifier.testTag("anime-detail-series-current-${series.id}")
            },
        )
    }
}
