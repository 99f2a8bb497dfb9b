/*
 * Renders a full-screen detail view for one home announcement: a top bar, then a lazy list with a
 * header, an optional markdown body, an optional action button and a trailing spacer. The content
 * column is capped in width according to the adaptive layout type and centered horizontally. A
 * predictive-back gesture streams its progress into a shared float state. An animation smooths
 * that state and uses it to slide and fade the whole screen, and `onBack` fires once the gesture
 * is committed. Link taps in the body and taps on the action button both go to the same
 * `onUrlClick` callback.
 */
package com.obnetor.xfdm.feature.home

import adaptive.LocalAdaptiveInfo
import androidx.activity.BackEventCompat
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obnetor.xfdm.core.ui.adaptive.XfdmLayoutType

import icons.AppIcons

import app.markdown.XfdmMarkdownText

import app.home.HomeAnnouncement

import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

import app.timeformat.TimeFormatter

/**
 * Horizontal distance, in dp, that the screen slides at full back progress. At progress 0.5 the
 * shift is 24dp.
 */
private const val BACK_SHIFT_DP = 48

@Composable
fun AnnouncementDetailScreen(
    announcement: HomeAnnouncement,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onUrlClick: (String) -> Unit = {},
    contentPadding: PaddingValues? = null,
) {
    // An explicit `contentPadding` replaces the safe-drawing insets entirely, so a caller that
    // passes it takes over both the top and bottom inset handling.
    val adaptiveInfo = LocalAdaptiveInfo.current
    val safePadding =
        contentPadding ?: WindowInsets.safeDrawing.asPaddingValues()
    val topInset = safePadding.calculateTopPadding()
    val bottomInset = safePadding.calculateBottomPadding()
    // `Dp.Unspecified` for Compact means "no cap", which `limitContentWidth` detects through its
    // NaN value. The `when` has no `else`, so each layout type needs its own branch.
    val maxWidth = when (adaptiveInfo.layoutType) {
        XfdmLayoutType.Compact -> Dp.Unspecified
        XfdmLayoutType.Medium -> 760.dp
        XfdmLayoutType.Expanded -> 1040.dp
    }
    // Raw gesture progress, from 0 to 1, written by `BackProgressCollector` and reset to 0 when
    // the gesture ends. It is remembered so it survives recomposition while the gesture is
    // running.
    val backProgressState = remember { mutableFloatStateOf(0f) }
    // Each new raw progress value becomes the target of a 150 ms tween. The slide and fade
    // therefore follow the finger smoothly instead of jumping between events.
    val animatedBackProgress by animateFloatAsState(
        targetValue = backProgressState.floatValue,
        animationSpec = tween(
            durationMillis = 150,
            easing = MotionTokens.easing,
        ),
        label = "announcement-predictive-back-progress",
    )

    // Completing `collect` means the gesture was committed, so `onBack` runs. A cancelled gesture
    // throws out of `collect` and skips `onBack`. In both cases `finally` animates the screen back
    // to its resting position.
    PredictiveBackHandler(enabled = true) { progress ->
        try {
            val collector = BackProgressCollector(backProgressState)
            progress.collect(collector)
            onBack()
        } finally {
            backProgressState.floatValue = 0f
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer {
                // Applied inside `graphicsLayer`, so the back animation changes only the drawing
                // and never triggers a new layout pass.
                translationX = BACK_SHIFT_DP.dp.toPx() * animatedBackProgress
                // Fades to at most 12% transparency. At full progress alpha is 1 − 0.12 = 0.88,
                // and at 0.5 it is 0.94.
                alpha = 1f - (animatedBackProgress * 0.12f)
            }
            .background(MaterialTheme.colorScheme.background)
            .testTag("announcement-detail-screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Alignment to `TopCenter` only has a visible effect when `limitContentWidth` caps the
        // column below the full screen width.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .limitContentWidth(maxWidth)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The top-bar button calls `onBack` directly, without going through the
            // predictive-back animation.
            AnnouncementDetailTopBar(
                topInset = topInset,
                onBack = onBack,
            )
            // The bottom padding adds 112dp to the system inset, so the last item can scroll clear
            // of the bottom edge.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("announcement-detail-list"),
                contentPadding = PaddingValues(
                    start = SpacingTokens.inset,
                    top = SpacingTokens.gap,
                    end = SpacingTokens.inset,
                    bottom = 112.dp + bottomInset,
                ),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.inset),
            ) {
                buildAnnouncementList(announcement, onUrlClick)
            }
        }
    }
}

@Composable
private fun AnnouncementDetailTopBar(
    topInset: Dp,
    onBack: () -> Unit,
) {
    // Extended theme colors supply the text tint for both the icon and the title.
    val colors = AppTheme.extendedColors
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        shadowElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier.padding(
                start = SpacingTokens.pad,
                top = topInset + SpacingTokens.pad,
                end = SpacingTokens.pad,
                bottom = SpacingTokens.pad,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed at 44dp so that the spacer of the same size on the far side keeps the weighted
            // title centered in the bar.
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(44.dp),
            ) {
                Icon(
                    painter = painterResource(AppIcons.back),
                    contentDescription = "",
                    tint = colors.textPrimary,
                )
            }
            // `weight(1f)` lets the title take all the width left between the button and the
            // spacer.
            Text(
                text = "",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
            )
            // Mirrors the back button's width so the title sits visually centered.
            Spacer(Modifier.size(44.dp))
        }
    }
}

/**
 * Runs inside the `LazyColumn` builder. Each section is a separate lazy item, and the optional
 * sections are simply left out, so item count and spacing stay consistent.
 */
private fun LazyListScope.buildAnnouncementList(
    announcement: HomeAnnouncement,
    onUrlClick: (String) -> Unit,
) {
    item {
        AnnouncementHeader(announcement = announcement)
    }
    // A body that is null or blank produces no item at all, so no empty gap appears between the
    // header and the button.
    announcement.body?.takeIf { it.isNotBlank() }?.let { body ->
        item {
            XfdmMarkdownText(
                markdown = body,
                color = AppTheme.extendedColors.text2,
                style = MaterialTheme.typography.bodyMedium,
                onLinkClick = onUrlClick,
            )
        }
    }
    // The button exists only when there is a non-blank URL. Its click hands that exact URL to the
    // same callback used by markdown links.
    announcement.actionUrl?.takeIf { it.isNotBlank() }?.let { actionUrl ->
        item {
            Button(
                onClick = { onUrlClick(actionUrl) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("announcement-detail-action"),
                shape = MaterialTheme.shapes.medium,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = AppTheme.extendedColors.textOnBrand,
                ),
            ) {
                Text(
                    text = announcement.actionText?.takeIf { it.isNotBlank() } ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                Icon(
                    painter = painterResource(AppIcons.externalLink),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
    // A trailing empty item picks up one more `spacedBy` gap after the last real section.
    item {
        Spacer(modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun AnnouncementHeader(
    announcement: HomeAnnouncement,
) {
    // The header stacks, in order: a type pill with a label, the title, and an author row showing
    // the icon, name, official badge and publish time.
    val colors = AppTheme.extendedColors
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.gap),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The label comes from the announcement's `severity` string.
            AnnouncementPill(text = announcementTypeLabel(announcement))
            Text(
                text = "",
                style = MaterialTheme.typography.labelMedium,
                color = colors.textSub,
                fontWeight = FontWeight.Medium,
            )
        }
        Text(
            text = announcement.title,
            style = MaterialTheme.typography.headlineSmall,
            color = colors.textPrimary,
            fontWeight = FontWeight.ExtraBold,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.pad),
        ) {
            // A circular tinted badge around the info icon. The 11dp padding sets the badge size
            // relative to the icon.
            Surface(
                shape = CircleShape,
                color = colors.brandSubtle,
            ) {
                Icon(
                    painter = painterResource(AppIcons.info),
                    contentDescription = null,
                    modifier = Modifier.padding(11.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.gapLarge),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gapSmall),
                ) {
                    Text(
                        text = "",
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.textPrimary,
                        fontWeight = FontWeight.Bold,
                    )
                    Surface(
                        shape = MaterialTheme.shapes.extraSmall,
                        color = MaterialTheme.colorScheme.primary,
                    ) {
                        // A fixed badge text drawn on the primary color.
                        Text(
                            modifier = Modifier.padding(
                                horizontal = SpacingTokens.gapSmall,
                                vertical = 2.dp,
                            ),
                            text = "OFFICIAL",
                            style = MaterialTheme.typography.labelSmall,
                            color = AppTheme.extendedColors.textOnBrand,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
                // `publishedAt` is preferred, with `startsAt` used as the fallback.
                Text(
                    text = "" + formatPublishTime(announcement.publishedAt ?: announcement.startsAt ?: ""),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.textSub,
                )
            }
        }
    }
}

private fun announcementTypeLabel(announcement: HomeAnnouncement): String {
    // Severity matches exact lowercase strings. Any other value, including an unknown one, falls
    // into `else`.
    return when (announcement.severity) {
        "critical" -> ""
        "warning" -> ""
        else -> ""
    }
}

@Composable
private fun AnnouncementPill(text: String) {
    // A pill-shaped chip containing a 14dp tag icon followed by the label, both in the primary
    // color.
    Surface(
        shape = CircleShape,
        color = AppTheme.extendedColors.brandSubtle,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = SpacingTokens.pad, vertical = SpacingTokens.pad),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gapLarge),
        ) {
            Icon(
                painter = painterResource(AppIcons.tag),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * `Dp.Unspecified` is backed by NaN, which is why NaN is the test for "no cap".
 */
private fun Modifier.limitContentWidth(
    maxWidth: Dp,
): Modifier {
    return if (maxWidth.value.isNaN()) {
        this.fillMaxWidth()
    } else {
        // `widthIn` must come before `fillMaxWidth` so the fill stays within the cap. With a
        // 1040dp cap the column is 1040dp wide on a 1200dp screen but 900dp wide on a 900dp
        // screen.
        this.widthIn(max = maxWidth).fillMaxWidth()
    }
}

/**
 * Bridges the predictive-back flow to Compose state. This collector is the only writer of gesture
 * progress during a gesture.
 */
private class BackProgressCollector(
    private val progressState: MutableFloatState,
) : kotlinx.coroutines.flow.FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // `BackEventCompat.progress` runs from 0 to 1 as the gesture advances.
        progressState.floatValue = value.progress
    }
}

/**
 * When the formatter returns null, this returns a fixed placeholder instead, so the header always
 * shows some time text.
 */
private fun formatPublishTime(rawTime: String): String {
    return TimeFormatter.formatMonthDayTimeString(rawTime) ?: "发布时间待定"
}
