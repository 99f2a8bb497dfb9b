/*
 * Holds a search screen's state model, a transient toast pill, the search top bar, and a hash that
 * turns a string into two hue values. SearchTopBar keeps no text state of its own. The caller
 * passes the current text in as title and receives every edit through onQueryChange. Each edit
 * must be fed back as the next title, or the field will not change. The keyboard's search key
 * calls onSearch, and a thin progress line appears under the bar whenever progress is above zero.
 */
package com.obnetor.xfdm.feature.search

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.alexzhirkevich.cupertino.icons.CupertinoIcons
import io.github.alexzhirkevich.cupertino.icons.outlined.ChevronLeft
import io.github.alexzhirkevich.cupertino.icons.outlined.MagnifyingGlass
import io.github.alexzhirkevich.cupertino.icons.outlined.XmarkCircleFill
import theme.AppTheme
import theme.SpacingTokens
import kotlin.Pair
import kotlin.Unit
import kotlin.collections.listOf
import kotlin.text.firstOrNull

/**
 * Immutable snapshot of the search screen. The defaults describe an idle screen: no query, the ALL
 * date filter selected, nothing loading and no error, where an empty errorMessage stands for no
 * error.
 */
private data class SearchUiState(
    val query: String = "",
    val selectedTag: String = DateFilterItem.ALL.value,
    val isRefreshing: Boolean = false,
    val isLoading: Boolean = false,
    val hasDiscoveryResults: Boolean = false,
    val errorMessage: String = ""
) {
    /**
     * Uses isNotBlank, so a query of only spaces counts as no query. The top bar instead tests
     * isEmpty, so it still shows its clear button for such text.
     */
    val hasQuery: Boolean
        get() = query.isNotBlank()
}

/**
 * Pill-shaped message that animates in while message is non-null and out when it becomes null.
 */
@Composable
private fun SearchToast(
    message: String?,
    modifier: Modifier = Modifier
) {
    // Enter and exit both fade while sliding half of the toast's own height, so it drifts up into
    // place and back down on exit.
    AnimatedVisibility(
        visible = message != null,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(160)) +
            slideInVertically(initialOffsetY = { it / 2 }, animationSpec = tween(180)),
        exit = fadeOut(animationSpec = tween(140)) +
            slideOutVertically(
                targetOffsetY = { it / 2 },
                animationSpec = tween(140)
            )
    ) {
        // Colours are inverted, with onSurface as the background and surface as the text, so the
        // toast contrasts with the screen behind it.
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.onSurface,
            shadowElevation = 8.dp
        ) {
            // During the exit animation the content stays composed after message has turned null,
            // so the empty-string fallback lets it fade out blank instead of failing.
            Text(
                text = message ?: "",
                modifier = Modifier.padding(
                    horizontal = SpacingTokens.toastPaddingHorizontal(),
                    vertical = SpacingTokens.toastPaddingVertical()
                ),
                color = MaterialTheme.colorScheme.surface,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Stateless search header. The title argument is the field's text, and progress controls the
 * optional loading line beneath the bar.
 */
@Composable
fun SearchTopBar(
    title: String,
    progress: Float,
    onQueryChange: (String) -> Unit,
    onBack: () -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A slightly translucent surface lets content scrolled under the bar show faintly through it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        shadowElevation = 0.dp
    ) {
        androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxWidth()) {
            // statusBarsPadding comes before height, so the row gets the full header height below
            // the status-bar inset instead of losing part of it to the inset.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(SpacingTokens.headerHeight()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Logs first and then delegates. Navigation itself is left to the caller.
                IconButton(onClick = { AppLog.d("searchTopBar.back -> back") ; onBack() }) {
                    Icon(CupertinoIcons.Outlined.ChevronLeft, contentDescription = "返回")
                }
                // The pill takes all width left after the back button and the full header height,
                // clipped to a capsule with a fill background.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .background(AppTheme.colors.fill)
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(
                            imageVector = CupertinoIcons.Outlined.MagnifyingGlass,
                            contentDescription = "搜索关键词",
                            modifier = Modifier.size(16.dp),
                            tint = AppTheme.colors.text4
                        )
                        // Controlled field whose displayed value is always title. Typing logs only
                        // the new length, not the text, before forwarding it.
                        BasicTextField(
                            value = title,
                            onValueChange = {
                                AppLog.d("searchTopBar.query", mapOf("len" to it.length))
                                onQueryChange(it)
                            },
                            modifier = Modifier.weight(1f),
                            textStyle = MaterialTheme.typography.bodyMedium.copy(color = AppTheme.colors.text1),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(
                                onSearch = {
                                      AppLog.d("searchTopBar.imeSearch -> submit", mapOf("q" to title))
                                    onSearch()
                                }
                            ),
                            decorationBox = { innerTextField ->
                                innerTextField()
                                if (title.isEmpty()) {
                                    // Placeholder, shown only while title is empty so that it
                                    // never overlaps typed text.
                                    Text(
                                        "搜索关键词",
                                        color = AppTheme.colors.text4,
                                        style = MaterialTheme.typography.bodyMedium,
                                        textAlign = TextAlign.Start,
                                        maxLines = 1,
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }
                            }
                        )
                        // The clear button exists only while there is text. It is removed as soon
                        // as the caller sets title to an empty string.
                        if (title.isNotEmpty()) {
                            IconButton(onClick = { AppLog.d("searchTopBar.clear") ; onClear() }) {
                                Icon(
                                    imageVector = CupertinoIcons.Outlined.XmarkCircleFill,
                                    contentDescription = "清空关键词",
                                    tint = AppTheme.colors.text4,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        }
                    }
                }
            }
            // Zero or negative progress hides the line entirely, so the bar keeps its height when
            // idle.
            if (progress > 0f) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surface
                )
            }
        }
    }
}

/**
 * Turns a string into two hue values near SearchColorDerivation's primary and secondary hues, each
 * shifted by a small offset that depends on the string.
 */
private fun String.hashToHueAngles(): Pair<Float, Float> {
    // The same string always yields the same hash, so a given text always gets the same pair of
    // hues.
    var hash = 0
    // (hash shl 5) - hash equals hash * 31, so each step computes hash * 31 + code, and Int
    // overflow wraps silently. For "AB" the hash is 65 after 'A', then 66 + 65 * 31 = 2081.
    forEach { char ->
        hash = char.code + ((hash shl 5) - hash)
    }
    // Masking with a positive constant clears the sign bit, so the remainder is never negative:
    // the first offset is -9..+9, the second -8..+8. For "A" (code 65): 65 and 0x7FFFFFFF = 65, 65 %
    // 19 - 9 = -1; 65 and 0x57 = 65, 65 % 17 - 8 = +6. An empty string leaves hash 0, giving offsets
    // -9 and -8.
    val hue1 = SearchColorDerivation.primaryHue + ((hash and 0x7FFFFFFF) % 19) - 9
    val hue2 = SearchColorDerivation.secondaryHue + ((hash and 0x57) % 17) - 8
    // The primary-based hue comes first in the pair and the secondary-based hue second.
    return hue1.toFloat() to hue2.toFloat()
}
