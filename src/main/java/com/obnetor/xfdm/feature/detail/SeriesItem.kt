/*
 * Renders one series entry of a lazy list as season text, titled by subtitle, season number or
 * title, and lets the user switch to any series other than the current one.
 */
package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import anime.detail.MediaRecord

@Composable
fun LazyItemScope.SeriesItem(
    seriesList: List<MediaRecord>,
    selectedSeriesId: Long,
    onSelectSeriesId: (Long) -> Unit,
    index: Int,
) {
    val series = seriesList[index]
    // The current series gets no click handler, so tapping it does nothing.
    val interactive = series.id != selectedSeriesId
    SeriesSeasonText(
        text = formatTitle(series),
        selected = series.id == selectedSeriesId,
        modifier = if (interactive) {
            Modifier
                .testTag("anime-detail-series-${series.id}")
                .debouncedClickableNoIndication { onSelectSeriesId(series.id) }
        } else {
            // A separate test tag lets tests tell the current series apart from the clickable
            // ones.
            Modifier.testTag("anime-detail-series-current-${series.id}")
        },
    )
}

/** The season's own subtitle, else its number as "第N季", else the title. */
private fun formatTitle(series: MediaRecord): String =
    series.seasonSubtitle?.takeIf { it.isNotBlank() }
        ?: series.seasonNumber?.let(::formatSeasonNumber)
        ?: series.title
