package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class EpisodeChipItem(
    private val episodeTitles: List<String>,
    private val onSelect: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val episodeTitle = episodeTitles[index]
        // The second argument is false only for the first title and true for every later one.
        renderTitleChip(
            episodeTitle,
            index > 0,
            onClick = { onSelect(episodeTitle) },
        )
    }
}
