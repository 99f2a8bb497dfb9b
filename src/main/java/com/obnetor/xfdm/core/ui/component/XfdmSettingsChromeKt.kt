/*
 * Provides the Compose pieces of a settings screen: a scaffold with a fixed header and a scrolling
 * body, cards that group rows, clickable rows, switch rows, section labels and indented dividers.
 * Callers place cards and labels inside the scaffold's content column, and rows and dividers
 * inside a card's column. Each piece reads AppTheme at composition to choose its colors and holds
 * no state of its own. The two color helpers at the end are shared, so the card and page
 * backgrounds are defined in one place.
 */
package com.obnetor.xfdm.core.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppColors
import theme.AppTheme
import theme.SpacingTokens

/**
 * Wraps content in a full-width surface whose look depends on the theme: dark gives no shadow and
 * a 1dp strokeSub border, light gives a 2dp shadow and no border. With tonalElevation at 0, the
 * fill is exactly xfdmSettingsCardColor(). The inner Column adds no padding, so rows supply their
 * own.
 */
@Composable
fun XfdmSettingsCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val isDark = AppTheme.isDark
    val colors = AppTheme.colors
    val shape = MaterialTheme.shapes.large

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = xfdmSettingsCardColor(),
        tonalElevation = 0.dp,
        shadowElevation = if (isDark) 0.dp else 2.dp,
        border = if (isDark) BorderStroke(1.dp, colors.strokeSub) else null,
    ) {
        Column(content = content)
    }
}

/**
 * Draws a row with an optional leading icon, a title over a subtitle, and a trailing area. While
 * loading, a small spinner replaces the badge, value and chevron. Blank badge and value strings
 * count as absent.
 */
@Composable
fun XfdmSettingsRow(
    title: String,
    modifier: Modifier = Modifier,
    iconRes: Int? = null,
    subtitle: String? = null,
    value: String? = null,
    badge: String? = null,
    showChevron: Boolean = true,
    loading: Boolean = false,
    enabled: Boolean = true,
    keepSubtitleSpace: Boolean = true,
    testTag: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // The row is clickable only when onClick is given, and clicks are blocked while loading or
    // disabled. The enabled flag changes nothing else; the text colors stay the same.
    val clickModifier =
        if (onClick != null) {
            Modifier.debouncedClickableNoIndication(
                enabled = enabled && !loading,
                onClick = onClick,
            )
        } else {
            Modifier
        }
    // The testTag is applied before the click modifier and the padding, so the tagged and
    // clickable area covers the padded row and not just its content.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .let { base -> if (testTag != null) base.testTag(testTag) else base }
                .then(clickModifier)
                .padding(horizontal = SpacingTokens.spaceMd, vertical = SpacingTokens.spaceSm),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (iconRes != null) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.text2,
            )
        }

        // Weight 1 gives the text column all width left over after the icon and trailing items,
        // which pushes those items to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
            )
            // Whitespace-only subtitles are treated as missing. For example, "  " becomes null.
            val trimmedSubtitle = subtitle?.takeIf { it.isNotBlank() }
            // When keepSubtitleSpace is true (the default), rows with and without a subtitle have
            // the same height. When it is false and there is no subtitle, the second line is
            // omitted.
            if (trimmedSubtitle != null || keepSubtitleSpace) {
                // Without a subtitle, a non-breaking space keeps the line's height and is hidden from accessibility.
                Text(
                    text = trimmedSubtitle ?: "\u00A0",
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = SpacingTokens.spaceXxs)
                            .then(
                                if (trimmedSubtitle == null) Modifier.clearAndSetSemantics { }
                                else Modifier
                            ),
                    color = colors.text2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // The loading branch shows only the spinner, whatever badge, value or showChevron hold.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = colors.text3,
            )
        } else {
            if (!badge.isNullOrBlank()) {
                // The clip comes before the background, so the brandSubtle fill takes the circular
                // pill shape. The padding is inside the fill. The text color comes from AppColors
                // by theme, not from the colors set.
                Text(
                    text = badge,
                    modifier =
                        Modifier
                            .clip(CircleShape)
                            .background(colors.brandSubtle)
                            .padding(horizontal = SpacingTokens.spaceXs, vertical = SpacingTokens.spaceXxs),
                    color = if (AppTheme.isDark) AppColors.chipTextDark else AppColors.chipTextLight,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (!value.isNullOrBlank()) {
                Text(
                    text = value,
                    color = colors.text2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A chevron needs both showChevron and a click handler, so non-clickable rows never
            // show one.
            if (showChevron && onClick != null) {
                Icon(
                    painter = painterResource(AppIcons.chevron()),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.text3,
                )
            }
        }
    }
}

/**
 * Draws a 1dp strokeSub line. The start padding shifts and shortens it by startIndent, which
 * defaults to ComponentSizes.size.
 */
@Composable
fun XfdmSettingsRowDivider(
    modifier: Modifier = Modifier,
    startIndent: Dp = ComponentSizes.size,
) {
    HorizontalDivider(
        modifier = modifier.padding(start = startIndent),
        thickness = 1.dp,
        color = AppTheme.colors.strokeSub,
    )
}

/**
 * Builds a full-size page in the page background color with the top safe-drawing inset applied
 * once, so the header sits below it. The body takes the remaining height and scrolls. Only the
 * body receives the bottom inset.
 */
@Composable
fun XfdmSettingsScaffold(
    title: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .fillMaxSize()
            .background(xfdmSettingsPageColor())
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top)),
    ) {
        // The header lies outside the scroll container, so it stays fixed while the body scrolls.
        // It is padded horizontally to match the body.
        XfdmPageHeader(
            title = title,
            onBackClick = onBackClick,
            modifier = Modifier.padding(horizontal = SpacingTokens.spaceMd),
            actions = actions,
        )
        // The bottom inset and paddings come after verticalScroll, so they are part of the
        // scrolled content. The last item can scroll clear of the bottom inset, plus spaceLg,
        // rather than that space being a fixed band.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
                    .padding(horizontal = SpacingTokens.spaceMd)
                    .padding(bottom = SpacingTokens.spaceLg),
            content = content,
        )
    }
}

/**
 * Label for a group of cards. Its spaceMd start padding matches the rows' horizontal padding. A
 * non-blank detail is appended as " · detail" in the lighter text3 color.
 */
@Composable
fun XfdmSettingsSectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
) {
    val colors = AppTheme.colors
    Row(
        modifier = modifier.padding(start = SpacingTokens.spaceMd, bottom = SpacingTokens.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colors.text2,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
        if (!detail.isNullOrBlank()) {
            Text(
                text = " \u00B7 $detail",
                color = colors.text3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Row that shows a switch instead of a trailing area. The row itself has no click handler, so only
 * the switch changes the value, through onCheckedChange. testTag goes on the row and switchTestTag
 * on the switch. Unlike XfdmSettingsRow, a blank subtitle leaves no reserved line. The end padding
 * is spaceXs instead of spaceMd.
 */
@Composable
fun XfdmSettingsSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    iconRes: Int? = null,
    enabled: Boolean = true,
    showThumbIcon: Boolean = false,
    testTag: String? = null,
    switchTestTag: String? = null,
) {
    val colors = AppTheme.colors
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .let { base -> if (testTag != null) base.testTag(testTag) else base }
                .padding(
                    start = SpacingTokens.spaceMd,
                    top = SpacingTokens.spaceSm,
                    end = SpacingTokens.spaceXs,
                    bottom = SpacingTokens.spaceSm,
                ),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (iconRes != null) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.text2,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
            )
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(top = SpacingTokens.spaceXxs),
                    color = colors.text2,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        XfdmSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = if (switchTestTag != null) Modifier.testTag(switchTestTag) else Modifier,
            enabled = enabled,
            showThumbIcon = showThumbIcon,
        )
    }
}

/**
 * Card fill: surfaceVariant in the dark theme and surface in the light theme. XfdmSettingsCard
 * pairs it with a border or a shadow to match.
 */
@Composable
fun xfdmSettingsCardColor(): Color =
    if (AppTheme.isDark) {
        MaterialTheme.colorScheme.surfaceVariant
    } else {
        MaterialTheme.colorScheme.surface
    }

/**
 * Page background used by XfdmSettingsScaffold.
 */
@Composable
fun xfdmSettingsPageColor(): Color = MaterialTheme.colorScheme.background
