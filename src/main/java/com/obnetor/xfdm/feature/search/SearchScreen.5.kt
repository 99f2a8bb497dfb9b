/*
 * Draws the search screen's top bar: a glass pane holding a back button and a pill-shaped query
 * field. The composable keeps no state of its own. The caller owns the query text and receives
 * every edit, back tap, keyboard search action and clear tap through callbacks. The placeholder
 * shows only while the query is empty and the clear button only while it is not, so the two are
 * never visible together.
 */
package com.obnetor.xfdm.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.anime.SearchAnimeCard
import theme.AppTheme
import theme.SpacingTokens

/**
 * The topInset Float is turned into dp and added to the standard top padding. For example, passing
 * 24f gives barTop + 24.dp, while the side and bottom padding stay fixed.
 */
@Composable
private fun SearchTopBar(
    query: String,
    topInset: Float,
    onQueryChange: (String) -> Unit,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The test tag lets UI tests find the whole bar. The horizontal padding uses the gutter token
    // on both sides.
    WarmGlassPane(
        modifier = modifier
            .fillMaxWidth()
            .testTag("search-top-bar"),
        blurRadius = 44.dp,
        contentPadding = PaddingValues(
            start = SpacingTokens.gutter,
            top = SpacingTokens.barTop + topInset.dp,
            end = SpacingTokens.gutter,
            bottom = SpacingTokens.barBottom,
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sectionGap),
        ) {
            // The back button only forwards the tap to onBack and does nothing else itself.
            IconButton(
                modifier = Modifier.testTag("search-back-button"),
                onClick = onBack,
            ) {
                Icon(
                    imageVector = AppIcons.ArrowBack,
                    contentDescription = "返回",
                    tint = AppTheme.colors.text1,
                )
            }
            // One shape is shared by clip and border, so the fill and the outline follow the same
            // rounded edge.
            val shape = RoundedCornerShape(Radius.pill)
            // weight(1f) gives this field row whatever width the back button leaves. heightIn
            // keeps the row at least 48.dp tall even with small text. clip comes before background
            // so the translucent fill is cut to the pill shape.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(shape)
                    .background(AppTheme.colors.surfaceRaised.copy(alpha = 0.86f))
                    .border(1.dp, AppTheme.colors.line1, shape)
                    .padding(horizontal = SpacingTokens.gutter, vertical = SpacingTokens.fieldGap),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.fieldGap),
            ) {
                // The icon is decorative, so its null contentDescription keeps it out of
                // accessibility output.
                Icon(
                    imageVector = AppIcons.Search,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = AppTheme.colors.text3,
                )
                // The field is controlled: it shows only the query passed in, so typed text is
                // lost unless onQueryChange leads the caller to pass the new value back. The
                // keyboard's Search key calls onSearch with no argument, so the caller must use
                // its own copy of the query.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("search-bar"),
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = AppTheme.colors.text1),
                    cursorBrush = SolidColor(AppTheme.colors.accent1),
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder sits beneath the editable text in the same Box and
                            // disappears as soon as the first character arrives.
                            if (query.isEmpty()) {
                                Text(
                                    text = "搜索番剧、角色、声优",
                                    color = AppTheme.colors.textPlaceholder,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // innerTextField must be called inside decorationBox, or the typed
                            // text and cursor are not drawn.
                            innerTextField()
                        }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                )
                // The clear button only calls onClear; the field empties only when the caller sets
                // query to an empty string.
                if (query.isNotEmpty()) {
                    IconButton(
                        onClick = onClear,
                        modifier = Modifier
                            .size(36.dp)
                            .testTag("search-clear-button"),
                    ) {
                        Icon(
                            imageVector = AppIcons.Close,
                            contentDescription = "清空",
                            modifier = Modifier.size(16.dp),
                            tint = AppTheme.colors.text2,
                        )
                    }
                }
            }
        }
    }
}
