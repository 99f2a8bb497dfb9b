/*
 * Shared building blocks for the profile screens: themed composables for rows, cards, filter
 * pills, avatars, icon buttons and empty, loading and feedback states, plus pure helpers that map
 * domain enums to string keys and Chinese display labels. The composables hold no state of their
 * own. Callers pass selection flags and callbacks in, and every tap handler goes through
 * debouncedClickable. Favorite-status keys round-trip through favoriteStatusKey and
 * parseFavoriteStatus, with "all" standing for a null filter. directionalTransition supplies the
 * enter/exit pair for animated content switches, with its direction chosen by the caller.
 */
package com.obnetor.xfdm.feature.profile

import com.obnetor.xfdm.feature.home.HomePlaybackTarget
import com.obnetor.xfdm.feature.profile.components.ProfileAvatar
import app.profile.ProfileMembership
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obnetor.xfdm.core.ui.component.debouncedClickable
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.model.payment.PayMethod
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.domain.model.profile.ProfileMembershipState
import com.obnetor.xfdm.domain.model.profile.ProfileOrderStatus

import app.profile.ProfileContinueWatchingItem
import app.profile.ProfileExamStatus

import app.timeformat.TimeFormatter

import icons.AppIcons

import theme.AppShapes2
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

import java.time.Instant
import java.util.Locale

/**
 * Full-width tappable settings row with a leading icon, a label and a trailing chevron. When
 * selected is false the row ignores taps and the icon and label dim to text4. The chevron is
 * always text4. The label's weight(1f) takes the free width, which pins the chevron to the end.
 */
@Composable
internal fun ProfileActionRow(
    label: String,
    iconRes: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // debouncedClickable comes before padding in the chain, so the padded margin is also part of
    // the touch target.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .debouncedClickable(enabled = selected, onClick = onClick)
                .padding(horizontal = SpacingTokens.horizontalPadding, vertical = SpacingTokens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.smallGap)
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (selected) AppTheme.extendedColors.textSub else AppTheme.extendedColors.text4
        )
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (selected) AppTheme.extendedColors.textPrimary else AppTheme.extendedColors.text4,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium
        )
        Icon(
            painter = painterResource(AppIcons.chevronRight()),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AppTheme.extendedColors.text4
        )
    }
}

/**
 * Rounded, bordered column container. A non-null brush replaces the default surface fill, and
 * borderColor defaults to the theme stroke.
 */
@Composable
internal fun SectionCard(
    modifier: Modifier = Modifier,
    brush: Brush? = null,
    borderColor: Color = AppTheme.extendedColors.stroke,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = MaterialTheme.shapes.large
    // Clipping before the background makes the fill follow the rounded shape instead of painting
    // square corners.
    val background = modifier
        .fillMaxWidth()
        .clip(shape)
        .let { base ->
            if (brush != null) base.background(brush)
            else base.background(MaterialTheme.colorScheme.surface)
        }
    // The border uses the same shape as the clip so the outline matches the fill. Padding comes
    // last, so only the content is inset while the fill and border reach the edges.
    Column(
        modifier = background
            .border(width = 1.dp, color = borderColor, shape = shape)
            .padding(SpacingTokens.horizontalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/**
 * Horizontally scrolling row of pill filters built from (key, label) pairs. A pill is highlighted
 * when its key equals selectedKey. If nothing matches, no pill is highlighted; if keys repeat,
 * every duplicate is highlighted. Tapping calls onSelected with the key even when that pill is
 * already selected, so callers must ignore repeats if that matters.
 */
@Composable
internal fun StatusFilterRow(
    selectedKey: String,
    filters: List<Pair<String, String>>,
    onSelected: (String) -> Unit,
) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.mediumGap),
        verticalAlignment = Alignment.Top
    ) {
        // The pills keep list order. Because the row scrolls horizontally, a long list overflows
        // sideways instead of wrapping.
        filters.forEach { (key, label) ->
            val selected = key == selectedKey
            val pillShape = AppShapes2.chip
            Box(
                modifier = Modifier
                    .clip(pillShape)
                    .background(
                        color = if (selected) {
                            AppTheme.extendedColors.brandSubtle4
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        }
                    )
                    .border(
                        width = 1.dp,
                        color = if (selected) AppTheme.extendedColors.strokeBrand else AppTheme.extendedColors.stroke,
                        shape = pillShape
                    )
                    .debouncedClickable { onSelected(key) }
                    .padding(
                        horizontal = SpacingTokens.smallGap,
                        vertical = SpacingTokens.mediumGap
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = label,
                    color = if (selected) MaterialTheme.colorScheme.primary else AppTheme.extendedColors.textSub,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * Drops the fraction for whole numbers and otherwise shows two decimals with a US dot separator.
 * For example, 3.0 gives "3" and 2.5 gives "2.50". Values outside the Long range fail the equality
 * check, because toLong saturates, so they take the "%.2f" branch.
 */
internal fun formatNumber(value: Double): String =
    if (value == value.toLong().toDouble()) {
        value.toLong().toString()
    } else {
        String.format(Locale.US, "%.2f", value)
    }

internal fun Instant.formatInstant(): String = TimeFormatter.formatDateTime(this)

/**
 * Inverse of parseFavoriteStatus. A null status, meaning no filter, becomes "all", and "all"
 * parses back to null, so the round trip holds for every value.
 */
internal fun favoriteStatusKey(status: FavoriteStatus?): String = when (status) {
    FavoriteStatus.PlanToWatch -> "plan"
    FavoriteStatus.Watching -> "watching"
    FavoriteStatus.Watched -> "watched"
    null -> "all"
}

/**
 * Matching is exact and case-sensitive. "all", an empty string and any unknown key all yield null,
 * which callers treat as no filter.
 */
internal fun String.parseFavoriteStatus(): FavoriteStatus? = when (this) {
    "plan" -> FavoriteStatus.PlanToWatch
    "watching" -> FavoriteStatus.Watching
    "watched" -> FavoriteStatus.Watched
    else -> null
}

/**
 * Display text shown on favorite-status pills and labels. The when is exhaustive, so adding a
 * FavoriteStatus entry forces a label here.
 */
internal fun FavoriteStatus.favoriteStatusLabel(): String = when (this) {
    FavoriteStatus.PlanToWatch -> "想看"
    FavoriteStatus.Watching -> "在看"
    FavoriteStatus.Watched -> "看过"
}

internal fun ProfileExamPart.examPartLabel(): String = when (this) {
    ProfileExamPart.Etiquette -> "礼仪考试"
    ProfileExamPart.Comprehensive -> "综合考试"
}

/**
 * Unknown has its own label, so an unrecognized order state still renders text instead of failing.
 */
internal fun ProfileOrderStatus.orderStatusLabel(): String = when (this) {
    ProfileOrderStatus.Pending -> "待支付"
    ProfileOrderStatus.Paid -> "已完成"
    ProfileOrderStatus.Expired -> "已过期"
    ProfileOrderStatus.Cancelled -> "已取消"
    ProfileOrderStatus.Refunded -> "已退款"
    ProfileOrderStatus.Unknown -> "未知"
}

/**
 * An Active membership shows its expiry through formatInstant when expiresAt is set, and falls
 * back to a generic active label when it is null. Lifetime never shows a date.
 */
internal fun ProfileMembership.membershipLabel(): String = when (state) {
    ProfileMembershipState.Active -> expiresAt?.let { "有效期至 ${it.formatInstant()}" } ?: "会员有效"
    ProfileMembershipState.Lifetime -> "永久会员"
    ProfileMembershipState.None -> "未开通会员"
}

/**
 * Returns 0 when durationMs is null or not positive, which also avoids dividing by zero. The
 * ratio is not clamped. A positionMs of 300 with durationMs of 1200 gives 0.25, but a
 * positionMs above durationMs gives more than 1.
 */
internal fun ProfileContinueWatchingItem.progressRatio(): Float {
    val duration = durationMs ?: return 0f
    if (duration <= 0) return 0f
    return positionMs.toFloat() / duration.toFloat()
}

/**
 * Lifetime counts as active alongside Active. Only None is treated as not a member.
 */
internal fun ProfileMembership.isActiveMember(): Boolean =
    state == ProfileMembershipState.Active || state == ProfileMembershipState.Lifetime

/**
 * All three checks must pass. A verified email alone, or passing one of the two exams, still
 * counts as incomplete.
 */
internal fun ProfileExamStatus.isComplete(): Boolean =
    emailVerified && etiquettePassed && comprehensivePassed

/**
 * Looks the string up by exact enum name, case-sensitive. Any unknown or empty value falls back to
 * Alipay instead of failing.
 */
internal fun String.parsePayMethod(): PayMethod =
    PayMethod.entries.firstOrNull { it.name == this } ?: PayMethod.Alipay

/**
 * Arguments go to HomePlaybackTarget by position, with positionMs widened to Long. durationMs is
 * not carried over, so the target cannot derive a progress ratio itself.
 */
internal fun ProfileContinueWatchingItem.toContinueWatchingEntry(): HomePlaybackTarget =
    HomePlaybackTarget(animeId, episodeId, lastPlayerCode, positionMs.toLong())

// Horizontal slide plus fade; the slide direction flips with navigation direction.
internal fun directionalTransition(forward: Boolean): ContentTransform {
    val motion = MotionTokens
    // Enter runs for 220 ms and exit for 150 ms, so the outgoing content clears before the
    // incoming content settles. Going forward with a 700 px width, the new content starts 100 px
    // to the right (700 / 7) and the old content moves 77 px left (700 / 9, integer division).
    // Going backward mirrors both offsets.
    return (
        slideInHorizontally(
            animationSpec = tween(
                durationMillis = 220,
                easing = motion.standardEasing
            )
        ) { width -> if (forward) width / 7 else -width / 7 }
            + fadeIn(
                animationSpec = tween(
                    durationMillis = 220,
                    easing = motion.standardEasing
                )
            )
        ).togetherWith(
            slideOutHorizontally(
                animationSpec = tween(
                    durationMillis = 150,
                    easing = motion.standardEasing
                )
            ) { width -> if (forward) -width / 9 else width / 9 }
                + fadeOut(
                    animationSpec = tween(
                        durationMillis = 150,
                        easing = motion.standardEasing
                    )
                )
        )
}

/**
 * Square, circular avatar choice. A selected option gets a 2 dp primary-colored border, and an
 * unselected one a 1 dp stroke border. aspectRatio(1f) keeps the clip a true circle whatever width
 * the parent gives.
 */
@Composable
internal fun AvatarOption(
    url: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // debouncedClickable follows the padding, so the click area is the inner region inside
    // avatarPadding and taps on the outer ring between border and image are not handled.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(CircleShape)
            .border(
                width = (if (selected) 2 else 1).dp,
                color = if (selected) MaterialTheme.colorScheme.primary else AppTheme.extendedColors.stroke,
                shape = CircleShape
            )
            .padding(SpacingTokens.avatarPadding)
            .debouncedClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Dp.Unspecified together with fillMaxSize makes the avatar size itself from the padded
        // box instead of a fixed dimension.
        ProfileAvatar(url, Dp.Unspecified, Modifier.fillMaxSize())
    }
}

/**
 * 40 dp circular button on a translucent surface. selected defaults to true. Passing false
 * disables taps and dims the icon to text4 while still rendering it.
 */
@Composable
internal fun CircleIconButton(
    iconRes: Int,
    contentDescription: String,
    selected: Boolean = true,
    onClick: () -> Unit,
) {
    val extended = AppTheme.extendedColors
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f))
            .border(1.dp, extended.stroke, CircleShape)
            .debouncedClickable(enabled = selected, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp),
            tint = if (selected) extended.textPrimary else extended.text4
        )
    }
}

/**
 * Full-width placeholder card with centered, muted text. The fill is surfaceVariant at 55% alpha
 * with a subtle border, so it stays lighter than a SectionCard.
 */
@Composable
internal fun EmptyState(text: String, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme
    val extended = AppTheme.extendedColors
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = scheme.shapes.large,
        color = scheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
        border = androidx.compose.foundation.BorderStroke(1.dp, extended.strokeSub)
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(
                horizontal = SpacingTokens.horizontalPadding,
                vertical = SpacingTokens.verticalPadding
            ),
            color = AppTheme.extendedColors.text3,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Inline notice that switches between error and info styling. The default iconRes is computed from
 * isError, so callers get a matching icon without passing one, and an explicit null hides the icon
 * entirely. A null onClose removes the close button.
 */
@Composable
internal fun FeedbackBanner(
    text: String,
    isError: Boolean,
    onClose: (() -> Unit)?,
    modifier: Modifier = Modifier,
    iconRes: Int? = if (isError) AppIcons.errorIcon() else AppIcons.infoIcon()
) {
    val extended = AppTheme.extendedColors
    // Error banners use the danger color at 10% alpha for the fill and 26% for the border, so the
    // text stays readable over the tint.
    val container = if (isError) extended.danger.copy(alpha = 0.10f) else extended.brandSubtle4
    val borderColor = if (isError) extended.danger.copy(alpha = 0.26f) else extended.strokeBrand
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = container,
        border = androidx.compose.foundation.BorderStroke(1.dp, borderColor)
    ) {
        Row(
            modifier = Modifier.padding(SpacingTokens.smallGap),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.mediumGap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (iconRes != null) {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (isError) extended.danger else MaterialTheme.colorScheme.primary
                )
            }
            // weight(1f) lets the message take the remaining width and wrap, keeping the close
            // icon pinned at the end.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = extended.textSub,
                style = MaterialTheme.typography.bodySmall
            )
            if (onClose != null) {
                Icon(
                    painter = painterResource(AppIcons.closeIcon()),
                    contentDescription = "关闭",
                    modifier = Modifier
                        .size(18.dp)
                        .debouncedClickable(onClick = onClose),
                    tint = extended.text3
                )
            }
        }
    }
}

/**
 * Full-width card with a spinning loading icon beside the given text. The spin comes from an
 * infinite transition owned by this composable, so it runs while the card is composed and stops
 * when it leaves composition.
 */
@Composable
internal fun LoadingState(text: String, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme
    val extended = AppTheme.extendedColors
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = scheme.shapes.large,
        color = scheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
        border = androidx.compose.foundation.BorderStroke(1.dp, extended.strokeSub)
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = SpacingTokens.horizontalPadding,
                vertical = SpacingTokens.verticalPadding
            ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val transition = rememberInfiniteTransition(label = "profile-loading")
            // The angle goes from 0 to 360 over 900 ms with linear easing, so the speed is
            // constant. Each repeat restarts at 0, which looks the same as 360, so the icon shows
            // no visible jump.
            val angle by transition.animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 900, easing = LinearEasing)
                ),
                label = "profile-loading-rotation"
            )
            Icon(
                painter = painterResource(AppIcons.loadingIcon()),
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .rotate(angle),
                tint = AppTheme.extendedColors.text3
            )
            Spacer(Modifier.width(SpacingTokens.mediumGap))
            Text(
                text = text,
                color = AppTheme.extendedColors.text3,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
