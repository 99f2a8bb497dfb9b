package com.obnetor.xfdm.feature.search

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens
import com.obnetor.xfdm.core.ui.component.debouncedClickable

@Composable
private fun SearchTopBar(
    topInset: Dp,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    onClearQuery: () -> Unit,
) {
    // topInset is added to the top padding so the bar sits below the system inset instead of under
    // it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = SpacingTokens.itemGap,
                top = topInset + SpacingTokens.fieldPadding,
                end = SpacingTokens.edgePadding,
                bottom = SpacingTokens.itemGap,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(40.dp),
        ) {
            SearchScreenLambdas.backIconLambda()
        }
        // weight(1f) gives the field all the width left after the back button and the cancel text.
        Surface(
            modifier = Modifier
                .weight(1f)
                .height(42.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(0.7.dp, AppTheme.colors.border),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = SpacingTokens.fieldPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
            ) {
                // No content description, because this icon only decorates the field.
                Icon(
                    painter = painterResource(AppIcons.search()),
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = AppTheme.colors.textSecondary,
                )
                // singleLine plus ImeAction.Search make the keyboard show a search key instead of
                // inserting a newline, and that key calls onSearch.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("search-query-input"),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                    singleLine = true,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { innerTextField ->
                        SearchTextFieldContainer(query, innerTextField)
                    },
                )
                // Clear button only shows while there is text to clear
                if (query.isNotEmpty()) {
                    // The clip comes before the background and the click handler, so both the fill
                    // and the touch feedback stay inside the circle.
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(AppTheme.colors.border)
                            .debouncedClickable(debounceMillis = 150L, onClick = onClearQuery),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(AppIcons.close()),
                            contentDescription = "清空搜索词",
                            modifier = Modifier.size(14.dp),
                            tint = AppTheme.colors.textSecondary,
                        )
                    }
                }
            }
        }
        // The cancel text calls the same onBack as the back button, so both ways out behave the
        // same.
        Text(
            text = "取消",
            modifier = Modifier.debouncedClickable(debounceMillis = 150L, onClick = onBack),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * A history entry with its own delete button next to it, so that deleting never also runs the
 * chip's onClick.
 */
@Composable
fun SearchHistoryChip(
    query: String,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.chipGap),
    ) {
        SearchChip(query = query, onClick = onClick)
        // The test tag includes the query, so two chips with the same text would share a tag.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .debouncedClickable(debounceMillis = 150L, onClick = onDelete)
                .testTag("search-chip-delete-$query"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(AppIcons.close()),
                contentDescription = "删除 $query",
                modifier = Modifier.size(14.dp),
                tint = AppTheme.colors.textSecondary,
            )
        }
    }
}
