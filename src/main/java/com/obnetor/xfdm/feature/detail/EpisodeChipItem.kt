/*
 * Shows the title at the given index as a clickable tag that reports that title when clicked; the
 * flag passed next is false only for the first title.
 */
package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.EpisodeChipItem(
    episodeTitles: List<String>,
    onSelect: (String) -> Unit,
    index: Int,
) {
    val episodeTitle = episodeTitles[index]
    DetailTagText(
        episodeTitle,
        index > 0,
        onClick = { onSelect(episodeTitle) },
    )
}
