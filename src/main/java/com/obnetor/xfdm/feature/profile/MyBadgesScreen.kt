/*
 * Renders the badge screen from a MyBadgesUiState and reports user actions through callbacks
 * without changing any state itself. The main composable picks one of three layouts: a spinner, a
 * full error card with retry, or the content. The content is a worn-badge card built from
 * badgeDisplayFor, then either an empty card or a grid of tiles, then inline error and info lines.
 * The grid sizes its columns from the available width, and each tile becomes tappable to wear only
 * when it is active, not selected and no save is running. The isSaving flag reaches both the
 * unwear button and every tile, so no new action can start while a save is in progress.
 */
package com.obnetor.xfdm.feature.profile

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import com.obnetor.xfdm.core.ui.component.ButtonColors
import com.obnetor.xfdm.core.ui.component.ButtonDefaults
import com.obnetor.xfdm.core.ui.component.Debouncer
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmSettingsCard
import com.obnetor.xfdm.core.ui.component.XfdmSettingsScaffold
import com.obnetor.xfdm.core.ui.component.XfdmSettingsSectionLabel
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.core.ui.component.xfdmSettingsCardColor
import icons.AppIcons
import java.time.Instant
import app.badge.model.UserBadgeItem
import theme.AppTheme
import theme.SpacingTokens

/**
 * Minimum tile width used in BadgeGrid's column count; on narrow screens the two-column floor can
 * make tiles narrower than this.
 */
private val TileMinWidth = 190.dp
/**
 * Circle diameter for every badge avatar, in both the worn card and the grid tiles.
 */
private val AvatarSize = 52.dp

@Composable
fun MyBadgesScreen(
    state: MyBadgesUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onWear: (UserBadgeItem) -> Unit,
    onUnwear: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once so the checks below all use the same snapshot.
    val snapshot = state.snapshot
    XfdmSettingsScaffold(
        title = "我的徽章",
        onBackClick = onBack,
        modifier = modifier.testTag("my-badges-screen")
    ) {
        val extended = AppTheme.extendedColors
        Text(
            text = "资格失效后暂停展示，恢复后沿用原选择。徽章仅用于展示，不作为权限依据。",
            modifier = Modifier.padding(
                top = SpacingTokens.smallGap,
                bottom = SpacingTokens.gap
            ),
            color = extended.text3,
            style = MaterialTheme.typography.bodySmall
        )
        // The spinner replaces the content only when nothing has loaded yet; a reload over an
        // existing snapshot keeps the content visible. This check runs before the error check, so
        // a load in progress with an error and no snapshot still shows the spinner.
        if (state.isLoading && snapshot == null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = SpacingTokens.largeGap),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
            return@XfdmSettingsScaffold
        }
        // A full-screen error card only when there is no snapshot to fall back on; with a
        // snapshot, the same message is shown inline further down instead.
        if (!state.errorMessage.isNullOrBlank() && snapshot == null) {
            XfdmSettingsCard {
                Column(modifier = Modifier.padding(SpacingTokens.cardPadding)) {
                    Text(
                        text = state.errorMessage,
                        color = extended.text2,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = "重试",
                        modifier = Modifier
                            .padding(top = SpacingTokens.smallGap)
                            .testTag("my-badges-retry")
                            .debouncedClickableNoIndication(onClick = onRetry),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            return@XfdmSettingsScaffold
        }
        // Snapshot can still be null here when loading is false and the error is blank, so this
        // yields an empty list and badgeDisplayFor receives a null snapshot.
        val badges = snapshot?.badges.orEmpty()
        val isSaving = state.isSaving
        // The current time is read on every recomposition and is not remembered, so the display
        // only reflects the clock when something triggers recomposition.
        val now = Instant.now()
        val display = badgeDisplayFor(badges, snapshot, now)

        XfdmSettingsSectionLabel(
            text = "当前佩戴",
            modifier = Modifier.padding(top = SpacingTokens.smallGap)
        )
        // Always shown, even when the badge list is empty, so the currently worn slot is visible
        // in every loaded state.
        WornBadgeCard(display = display, isSaving = isSaving, onUnwear = onUnwear)

        if (badges.isEmpty()) {
            XfdmSettingsCard(
                modifier = Modifier.padding(top = SpacingTokens.sectionGap)
            ) {
                Text(
                    text = "暂无徽章",
                    modifier = Modifier.padding(SpacingTokens.cardPadding),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            XfdmSettingsSectionLabel(
                text = "全部徽章",
                modifier = Modifier.padding(top = SpacingTokens.sectionGap),
                detail = "共 ${badges.size} 枚"
            )
            // Tapping a tile passes that badge straight to onWear; the tile decides whether it is
            // tappable.
            BadgeGrid(
                badges = badges,
                isSaving = isSaving,
                onTileClick = onWear
            )
        }

        // The inline error appears only when a snapshot exists, so it never duplicates the full
        // error card above.
        state.errorMessage?.takeIf { it.isNotBlank() && snapshot != null }?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = SpacingTokens.gap),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Info messages have no snapshot condition and show after the error line when both are
        // present.
        state.infoMessage?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = SpacingTokens.smallGap),
                color = extended.text2,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun WornBadgeCard(
    display: WornBadgeUiState,
    isSaving: Boolean,
    onUnwear: () -> Unit
) {
    val extended = AppTheme.extendedColors
    XfdmSettingsCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SpacingTokens.cardPadding),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar is highlighted only while a badge is actually worn.
            BadgeAvatar(imageUrl = display.iconUrl, isHighlighted = display.isWearing)
            // Weight 1f lets the text take the leftover width, so long names ellipsize and the
            // unwear button keeps its place at the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = display.name,
                    color = extended.textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = display.description,
                    modifier = Modifier.padding(top = SpacingTokens.tightGap),
                    color = if (display.isWearing) extended.text2 else extended.text3,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The unwear button is shown only when the display state allows it, and is disabled
            // during a save so a second request cannot be sent.
            if (display.canUnwear) {
                XfdmButton(
                    onClick = onUnwear,
                    text = "摘下",
                    enabled = !isSaving,
                    size = XfdmButtonSize.Small,
                    colors = ButtonDefaults.outlined(),
                    modifier = Modifier.testTag("my-badges-unwear")
                )
            }
        }
    }
}

@Composable
private fun BadgeAvatar(
    imageUrl: String?,
    isHighlighted: Boolean,
    modifier: Modifier = Modifier
) {
    val extended = AppTheme.extendedColors
    // Shows the placeholder icon when there is no URL or the image failed to load
    var failed by remember(imageUrl) { mutableStateOf(imageUrl.isNullOrBlank()) }
    Box(
        modifier = modifier
            .size(AvatarSize)
            .clip(CircleShape)
            .background(if (isHighlighted) extended.brandSubtle else extended.strokeSub),
        contentAlignment = Alignment.Center
    ) {
        if (failed) {
            Icon(
                painter = painterResource(AppIcons.badgePlaceholder()),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (isHighlighted) {
                    MaterialTheme.colorScheme.primary
                } else {
                    extended.text3
                }
            )
        } else {
            // The loaded image is drawn at 32dp inside the 52dp circle; the placeholder icon uses
            // 24dp.
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                contentScale = ContentScale.Fit,
                onState = { state ->
                    failed = state is AsyncImagePainter.State.Error
                }
            )
        }
    }
}

@Composable
private fun BadgeGrid(
    badges: List<UserBadgeItem>,
    isSaving: Boolean,
    onTileClick: (UserBadgeItem) -> Unit
) {
    // BoxWithConstraints exposes maxWidth so the column count can follow the space the parent
    // actually gives.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // As many tiles of at least TileMinWidth as fit, limited to 2..6 columns
        val columns = (((maxWidth + SpacingTokens.gap) / (TileMinWidth + SpacingTokens.gap))).toInt()
            .coerceIn(2, 6)
        Column(
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.gap),
            horizontalAlignment = Alignment.Start
        ) {
            // chunked leaves a shorter last row when the count is not a multiple of columns; 5
            // badges in 3 columns give rows of 3 and 2.
            badges.chunked(columns).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { badge ->
                        BadgeTile(
                            badge = badge,
                            isSaving = isSaving,
                            onClick = { onTileClick(badge) },
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // Weighted spacers fill the missing slots so tiles in the short last row keep
                    // the same width as full rows; in the 3-and-2 example, one spacer is added.
                    repeat(columns - row.size) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun BadgeTile(
    badge: UserBadgeItem,
    isSaving: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = MaterialTheme.shapes.medium
    val extended = AppTheme.extendedColors
    val isDark = AppTheme.isDark
    // Selected tiles use the brand tint; all others use the shared settings card color.
    val containerColor = when {
        badge.selected -> extended.brandSubtle
        else -> xfdmSettingsCardColor()
    }
    // In light mode an unselected tile has no border and relies on its 2dp shadow instead; dark
    // mode drops the shadow and uses a subtle stroke.
    val stroke = when {
        badge.selected -> BorderStroke(1.dp, extended.strokeBrand)
        isDark -> BorderStroke(1.dp, extended.strokeSub)
        else -> null
    }
    val baseModifier = modifier.testTag("my-badges-tile")
    // Only an active, unselected tile while no save is running gets an onClick. Expired tiles, the
    // worn tile and every tile during a save use the non-clickable branch with identical styling.
    if (!isSaving && badge.isActive && !badge.selected) {
        // The debouncer is remembered only inside this branch, so it is discarded and rebuilt
        // whenever the tile leaves and re-enters the clickable state. Its clock is
        // SystemClock.elapsedRealtime, which keeps counting through deep sleep and is unaffected
        // by wall-clock changes.
        val debouncer = remember { Debouncer { SystemClock.elapsedRealtime() } }
        Surface(
            onClick = { debouncer.runIfElapsed { onClick() } },
            modifier = baseModifier,
            shape = shape,
            color = containerColor,
            tonalElevation = 0.dp,
            shadowElevation = if (isDark || badge.selected) 0.dp else 2.dp,
            border = stroke
        ) {
            BadgeTileContent(badge = badge, isSelected = badge.selected)
        }
    } else {
        // This Surface has no onClick, so it neither takes taps nor shows a ripple.
        Surface(
            modifier = baseModifier,
            shape = shape,
            color = containerColor,
            tonalElevation = 0.dp,
            shadowElevation = if (isDark || badge.selected) 0.dp else 2.dp,
            border = stroke
        ) {
            BadgeTileContent(badge = badge, isSelected = badge.selected)
        }
    }
}

@Composable
private fun BadgeTileContent(
    badge: UserBadgeItem,
    isSelected: Boolean
) {
    val extended = AppTheme.extendedColors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = SpacingTokens.gap,
                vertical = SpacingTokens.cardPadding
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The avatar highlight follows selection, matching the tile's brand-tinted container.
        BadgeAvatar(imageUrl = badge.iconUrl, isHighlighted = isSelected)
        Text(
            text = badge.name,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = SpacingTokens.smallGap),
            color = extended.textPrimary,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
        val rawDescription = badge.description
        // A non-breaking space keeps the two-line height when there is no description
        val description = rawDescription.ifBlank { "\u00A0" }
        Text(
            text = description,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = SpacingTokens.tightGap)
                .then(
                    if (rawDescription.isBlank()) {
                        // Clears the semantics so screen readers skip the non-breaking space
                        // filler.
                        Modifier.clearAndSetSemantics { }
                    } else {
                        Modifier
                    }
                ),
            color = extended.text3,
            style = MaterialTheme.typography.bodySmall,
            minLines = 2,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
        BadgeTileAction(
            badge = badge,
            isSelected = isSelected,
            modifier = Modifier.padding(top = SpacingTokens.smallGap)
        )
    }
}

@Composable
private fun BadgeTileAction(
    badge: UserBadgeItem,
    isSelected: Boolean,
    modifier: Modifier = Modifier
) {
    // Expiry is checked before selection, so an expired badge that is still selected shows the
    // expired label rather than the worn one.
    val label = when {
        !badge.isActive -> "已到期"
        isSelected -> "佩戴中"
        else -> "佩戴"
    }
    // The color variant follows the same order as the label, so the text and style always describe
    // the same state.
    val variant: ButtonColors = when {
        !badge.isActive -> ButtonDefaults.muted()
        isSelected -> ButtonDefaults.outlined()
        else -> ButtonDefaults.tonal()
    }
    // With onClick null the button only shows a status; taps on the tile are handled by the
    // enclosing Surface in BadgeTile.
    XfdmButton(
        text = label,
        onClick = null,
        size = XfdmButtonSize.Small,
        colors = variant,
        modifier = modifier
    )
}
