/*
 * Renders the expand toggle for a detail section and handles its changes. DetailSectionToggle
 * reads the flag from a shared MutableState and passes it to SectionExpandToggle with a callback,
 * which calls onSectionToggled to store the new value and then calls scrollToEpisodeHeader with
 * the caller's coroutine scope and list state.
 */
package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import dev.chrisbanes.haze.b
import anime.detail.AnimeEpisode
import theme.AppTheme
import theme.SpacingTokens
import blur.BlurState
import kotlinx.coroutines.CoroutineScope

@Composable
private fun DetailSectionToggle(
    coroutineScope: CoroutineScope,
    contentListState: LazyListState,
    sectionToggleExpanded: MutableState<Boolean>
) {
    val expanded = readFlagState(sectionToggleExpanded)
    // Keyed on the scope and list state, so the same lambda instance is reused across
    // recompositions until either of those changes.
    val onToggle = remember(coroutineScope, contentListState) {
        { toggled: Boolean ->
            onSectionToggled(
                sectionToggleExpanded = sectionToggleExpanded,
                coroutineScope = coroutineScope,
                contentListState = contentListState,
                expanded = toggled
            )
        }
    }
    SectionExpandToggle(expanded, onToggle)
}

/**
 * Acts on the toggled value as given without comparing it with the current state, so receiving the
 * same value again still triggers the scroll.
 */
private fun onSectionToggled(
    sectionToggleExpanded: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    contentListState: LazyListState,
    expanded: Boolean
) {
    // The new value is written before the scroll call runs.
    writeBooleanState(sectionToggleExpanded, expanded)
    scrollToEpisodeHeader(coroutineScope, contentListState)
}
