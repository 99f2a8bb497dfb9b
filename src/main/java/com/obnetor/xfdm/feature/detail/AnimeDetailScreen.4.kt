/*
 * Renders one lazy-list item of the detail screen: a section toggle wrapped in padding taken from
 * the shared spacing tokens, with the caller's scope, list state and boolean flag passed straight
 * through to it.
 */
package com.obnetor.xfdm.feature.detail

import danmaku.DanmakuStyle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmCoverImageFromUrl
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import icons.AppIcons
import kotlinx.coroutines.o0_2
import theme.AppTheme
import theme.SpacingTokens

/**
 * Declared as a private extension on LazyItemScope, so it can only be called from inside a lazy
 * list item's content lambda in this file. It holds no state of its own, and the caller keeps
 * ownership of the flag.
 */
@Composable
private fun LazyItemScope.AnimeDetailItem(
    scope: o0_2,
    state: LazyListState,
    sectionState: MutableState<Boolean>
) {
    // The padding comes from SpacingTokens.sectionPadding instead of a literal, so changing that
    // token also changes this item's spacing.
    DetailSectionPadding(SpacingTokens.sectionPadding) {
        // All three arguments are forwarded unchanged and in the same order. The toggle therefore
        // works on the exact list state and flag instance the caller supplied.
        DetailSectionToggle(scope, state, sectionState)
    }
}
