/*
 * Renders the profile's watch-history page: a header with a guarded clear-all action, then a
 * loading state, an empty state, or one swipe-to-delete card per history item. HistorySection owns
 * only the flag for the confirmation dialog, while deleting, clearing, opening playback and going
 * back are handed to the caller through callbacks. HistoryCard draws one item as a cover thumbnail
 * with a progress bar, plus three single-line text rows.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obnetor.xfdm.core.ui.component.XfdmDialog
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone
import com.obnetor.xfdm.core.ui.component.XfdmPageHeader
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import com.obnetor.xfdm.core.ui.component.TitleInitial
import com.obnetor.xfdm.core.ui.component.hueGradientBrush
import com.obnetor.xfdm.core.ui.component.titleHuePair
import com.obnetor.xfdm.core.ui.component.hairlineThickness
import com.obnetor.xfdm.core.ui.component.XfdmSwipeToDelete
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication

import app.profile.ProfileContinueWatchingItem
import app.profile.describeEpisode
import com.obnetor.xfdm.feature.home.HomePlaybackTarget

import icons.AppIcons

import theme.AppTheme
import theme.SpacingTokens

import app.timeformat.TimeFormatter

/**
 * Loading takes priority over emptiness, so an empty list shown while loading still shows the
 * loading state rather than the empty one.
 */
@Composable
fun HistorySection(
    items: List<ProfileContinueWatchingItem>,
    isLoading: Boolean,
    isBusy: Boolean,
    onDeletePlayProgress: (anime: Long) -> Unit,
    onClearPlayProgress: () -> Unit,
    onContinueWatchingClick: (HomePlaybackTarget) -> Unit,
    onBackClick: () -> Unit
) {
    // rememberSaveable keeps the dialog open across configuration changes, since the flag is saved
    // with the instance state rather than only remembered.
    var showClearDialog by rememberSaveable { mutableStateOf(false) }
    // Clearing is offered only when there is something to clear and no other work is running, e.g.
    // isLoading false, isBusy false and three items gives true, while an empty list gives false.
    val canClear = !isLoading && !isBusy && items.isNotEmpty()

    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap),
        horizontalAlignment = Alignment.Start
    ) {
        // The clear action stays visible when disabled but uses a dimmer text colour, and the
        // debounced modifier ignores taps while canClear is false.
        XfdmPageHeader(
            title = "观看历史",
            onBackClick = onBackClick,
            modifier = Modifier.padding(horizontal = SpacingTokens.screenHorizontal),
            actions = {
                Text(
                    text = "清空",
                    color = if (canClear) AppTheme.colors.text2 else AppTheme.colors.text4,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.debouncedClickableNoIndication(enabled = canClear) { showClearDialog = true }
                )
            }
        )

        when {
            isLoading -> LoadingState("正在加载观看记录", modifier = Modifier.padding(horizontal = SpacingTokens.screenHorizontal))
            items.isEmpty() -> EmptyState("暂无观看记录 · 去首页发现好番", modifier = Modifier.padding(horizontal = SpacingTokens.screenHorizontal))
            else -> {
                Text(
                    text = "继续观看",
                    color = AppTheme.colors.text4,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = SpacingTokens.screenHorizontal)
                )
                // Each card is wrapped in key(item.animeId), so the swipe state follows the anime
                // rather than its position when items above it are removed.
                items.forEach { item ->
                    key(item.animeId) {
                        // The lambda captures this item's animeId, so the delete callback receives
                        // the id of the card that was swiped.
                        val onDelete = { onDeletePlayProgress(item.animeId) }
                        // Swiping is disabled while isBusy is true, which stops a second delete
                        // from starting while earlier work is still running.
                        XfdmSwipeToDelete(
                            onDelete = onDelete,
                            enabled = !isBusy
                        ) {
                            HistoryCard(
                                item = item,
                                onClick = { onContinueWatchingClick(item.toContinueWatchingEntry()) }
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is only composed while the flag is set, so visible is always true here and
    // closing it means resetting the flag.
    if (showClearDialog) {
        // Confirming resets the flag before onClearPlayProgress runs, so the dialog closes
        // whatever the callback does, and dismissing by either route only closes it.
        XfdmDialog(
            visible = true,
            title = "清空观看历史",
            text = "将删除此账号在所有设备上的观看记录与续播进度，且无法恢复。",
            confirmText = "清空",
            dismissText = "取消",
            tone = XfdmDialogTone.Danger,
            onConfirm = {
                showClearDialog = false
                onClearPlayProgress()
            },
            onDismiss = { showClearDialog = false },
            onDismissRequest = { showClearDialog = false }
        )
    }
}

/**
 * One history row: tapping anywhere on it fires onClick, and the thumbnail stacks its layers in
 * Box order, so each later child draws on top of the earlier ones.
 */
@Composable
fun HistoryCard(
    item: ProfileContinueWatchingItem,
    onClick: () -> Unit
) {
    val extendedColors = AppTheme.colors
    val (hue1, hue2) = titleHuePair(item.animeTitle)
    val progress = item.progressRatio()
    // A ratio of 1 or more reads as finished; otherwise the percentage is truncated, e.g. 0.427
    // becomes 42.7 and then 42.
    val progressLabel = if (item.progressRatio() >= 1f) "已看完" else "观看至 ${(item.progressRatio() * 100).toInt()}%"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .debouncedClickableNoIndication(onClick = onClick)
            .padding(horizontal = SpacingTokens.screenHorizontal, vertical = SpacingTokens.itemGap),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap)
    ) {
        // The fixed 118 by 66 dp frame is clipped to the theme's medium shape, so the overlays and
        // progress bar drawn below are cut to the same rounded outline.
        Box(
            modifier = Modifier
                .width(118.dp)
                .height(66.dp)
                .clip(MaterialTheme.shapes.medium)
                .border(hairlineThickness, extendedColors.stroke, MaterialTheme.shapes.medium)
        ) {
            // The episode thumbnail is preferred, and the anime cover is used only when
            // thumbnailUrl is null.
            XfdmCoverImage(
                title = item.animeTitle,
                url = item.thumbnailUrl ?: item.animeCoverUrl,
                modifier = Modifier.fillMaxSize()
            ) {
                // The trailing content handed to XfdmCoverImage is a two-hue gradient from
                // titleHuePair, with the title's initial drawn large and faint in the bottom-end
                // corner.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(hueGradientBrush(hue1, 0.55f, 0.50f, hue2, 0.50f, 0.36f))
                )
                TitleInitial(
                    title = item.animeTitle,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = SpacingTokens.overlayInset, bottom = SpacingTokens.overlayInset),
                    fontSize = 56.sp,
                    alpha = 0.14f
                )
            }
            // The scrim darkens the top slightly and the bottom more, which keeps the play badge
            // and the progress bar readable over bright images.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                extendedColors.mediaScrim.copy(alpha = 0.18f),
                                Color.Transparent,
                                extendedColors.mediaScrim.copy(alpha = 0.42f)
                            )
                        )
                    )
            )
            // This is a purely decorative play badge; its icon has a null contentDescription, so
            // it is skipped by accessibility services.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(extendedColors.mediaScrim.copy(alpha = 0.34f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(AppIcons.play),
                    contentDescription = null,
                    tint = extendedColors.onMedia,
                    modifier = Modifier.size(14.dp)
                )
            }
            // A 3 dp track along the bottom edge, filled from the start by the progress fraction.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(extendedColors.mediaScrim.copy(alpha = 0.28f))
            ) {
                // The fraction is clamped so that bad ratios still draw inside the track, e.g. 1.3
                // fills the full width and -0.1 draws nothing.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(progress.coerceIn(0f, 1f))
                        .background(Brush.horizontalGradient(extendedColors.brandGradient))
                )
            }
        }
        // weight(1f) gives the text column all the width left after the thumbnail, so long titles
        // are ellipsized instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.animeTitle,
                style = MaterialTheme.typography.bodyMedium,
                color = extendedColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // This line combines the episode text from describeEpisode with the progress label
            // computed above.
            Text(
                text = "看到${describeEpisode(item)} · $progressLabel",
                style = MaterialTheme.typography.bodySmall,
                color = extendedColors.text2,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = SpacingTokens.textGap)
            )
            // formatDateTimeString can return null, and in that case the fixed unknown-time text
            // is shown instead.
            Text(
                text = TimeFormatter.formatDateTimeString(item.lastPlayedAt) ?: "时间未知",
                style = MaterialTheme.typography.bodySmall,
                color = extendedColors.text4,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = SpacingTokens.textGap)
            )
        }
    }
}
