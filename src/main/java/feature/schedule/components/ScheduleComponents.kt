/*
 * Builds the Compose pieces of a weekly anime schedule screen: a title bar with a notification
 * bell, a loading box, weekday tabs, day and group headers, anime rows with badges, and an
 * empty-day message. Each composable reads colours from AppTheme.extendedColors and spacing from
 * SpacingTokens, and gets its data as ScheduleWeekdaySection, ScheduleDayGroupSection or
 * ScheduleAnimeCard values, so none of them keep their own state. ScheduleAnimeRow ties most of
 * the rest together: it draws ScheduleSmallPosterCard, then text from scheduleProgressText, then a
 * hiatus badge or a remarks badge chosen by isHiatus and remarksText. The plain functions at the
 * end hold the text rules and the colour maths, and take no Compose state. The poster colours come
 * from hueRangeForTitle, hueGradientBrush and hslToColor, so each title gets a stable gradient.
 */
package feature.schedule.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import com.obnetor.xfdm.core.ui.component.XfdmLoadingAnimation
import com.obnetor.xfdm.core.ui.component.XfdmNotificationBell
import com.obnetor.xfdm.core.ui.component.XfdmSectionHeader
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.domain.model.schedule.ScheduleDayGroup

import app.hiatus.HiatusRules
import icons.AppIcons
import app.schedule.ScheduleAnimeCard
import app.schedule.ScheduleDayGroupSection
import app.schedule.ScheduleWeekdaySection
import theme.AppShapes2
import theme.AppTheme
import theme.SpacingTokens

@Composable
fun ScheduleHeader(
    modifier: Modifier = Modifier,
    onNotificationClick: () -> Unit = {},
    hasUnreadNotifications: Boolean = false,
) {
    // The bell's badge shows only what the caller passes in hasUnreadNotifications, and taps go
    // straight to onNotificationClick; both default to no badge and a no-op.
    XfdmSectionHeader(
        title = "追番日历",
        modifier = modifier,
        style = MaterialTheme.typography.titleLarge,
        weight = FontWeight.ExtraBold,
        trailing = {
            XfdmNotificationBell(
                onClick = onNotificationClick,
                hasBadge = hasUnreadNotifications,
            )
        },
    )
}

@Composable
fun ScheduleLoadingState(
    modifier: Modifier = Modifier
) {
    // The animation is centred inside whatever size the caller's modifier gives the box.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        XfdmLoadingAnimation()
    }
}

@Composable
fun ScheduleWeekdayTabs(
    sections: List<ScheduleWeekdaySection>,
    selectedWeekday: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.extendedColors
    
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // A tab counts as selected when its weekday equals selectedWeekday. If no section matches,
        // no tab is highlighted; if two sections share a weekday, both are.
        sections.forEach { section ->
            val selected = section.weekday == selectedWeekday
            // weight(1f) gives every tab an equal share of the row, and the 44 dp minimum height
            // keeps each tap target at least that tall. The 200 ms debounce drops repeated taps
            // that come within that window.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .sizeIn(minHeight = 44.dp)
                    .debouncedClickableNoIndication(
                        debounceMillis = 200L,
                        onClick = {
                            onSelect(section.weekday)
                        },
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = section.title,
                    color = if (selected) ext.textSub else ext.text3,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(SpacingTokens.spacingMd))
                Box(
                    modifier = Modifier
                        .width(24.dp)
                        .height(3.dp)
                        .clip(AppShapes2.cardShape())
                        .background(
                            brush = if (selected) {
                                // Only the selected tab paints its bar with the brand gradient.
                                Brush.horizontalGradient(ext.brandGradient)
                            } else {
                                // Unselected tabs still get a 24 by 3 dp bar, only a transparent
                                // one, so every label sits at the same height whether or not its
                                // tab is selected.
                                Brush.horizontalGradient(
                                    listOf(
                                        Color.Transparent,
                                        Color.Transparent,
                                    )
                                )
                            },
                        ),
                )
            }
        }
    }
}

@Composable
fun ScheduleDayGroupHeader(
    section: ScheduleDayGroupSection,
    modifier: Modifier = Modifier,
    isFirst: Boolean = false,
) {
    val ext = AppTheme.extendedColors
    // The accent colour is picked per group and is used for both the marker bar and the title.
    // This when has no else branch, so it covers every ScheduleDayGroup value, and any new value
    // must be added here and in the testTag when below.
    val accent = when (section.group) {
        ScheduleDayGroup.Updated -> MaterialTheme.colorScheme.primary
        ScheduleDayGroup.Pending -> ext.textSub
        ScheduleDayGroup.Hiatus -> ext.danger
    }
    
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                top = if (isFirst) SpacingTokens.spacingMd else SpacingTokens.spacingXs,
                bottom = SpacingTokens.spacingLg,
            )
            .testTag(
                when (section.group) {
                    // These tags let UI tests find each group header by its kind.
                    ScheduleDayGroup.Updated -> "schedule-group-updated"
                    ScheduleDayGroup.Pending -> "schedule-group-pending"
                    ScheduleDayGroup.Hiatus -> "schedule-group-hiatus"
                }
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(12.dp)
                .clip(AppShapes2.cardShape())
                .background(accent),
        )
        Text(
            text = section.title,
            modifier = Modifier.padding(start = SpacingTokens.spacingMd),
            color = accent,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.ExtraBold,
        )
        // The trailing number is the count of items in the section, so an empty group shows 0.
        Text(
            text = section.items.size.toString(),
            modifier = Modifier.padding(start = SpacingTokens.spacingMd),
            color = ext.text4,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun ScheduleDayHeader(
    section: ScheduleWeekdaySection,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.extendedColors
    
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = section.title,
            color = ext.textSub,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
        )
        // The spacer and the badge are both inside this branch, so a day that is not today has no
        // gap after its title.
        if (section.isToday) {
            Spacer(modifier = Modifier.width(SpacingTokens.spacingMd))
            Surface(
                shape = AppShapes2.cardShape(),
                color = ext.brandSubtle4,
                border = BorderStroke(
                    width = 0.7.dp,
                    color = ext.strokeBrand,
                ),
            ) {
                Text(
                    text = "今天",
                    modifier = Modifier.padding(
                        horizontal = SpacingTokens.spacingMd,
                        vertical = SpacingTokens.spacingLg
                    ),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
        }
    }
}

@Composable
fun ScheduleAnimeRow(
    card: ScheduleAnimeCard,
    onClick: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.extendedColors
    
    // A tap anywhere on the row calls onClick with card.id. Padding comes after the clickable
    // modifier, so the padded area also counts as part of the tap target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .sizeIn(minHeight = 44.dp)
            .debouncedClickableNoIndication(onClick = { onClick(card.id) })
            .padding(vertical = SpacingTokens.spacingSm),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.spacingSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Small thumbnail
        ScheduleSmallPosterCard(card = card, modifier = Modifier.width(52.dp))
        
        // Content
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = card.title,
                color = ext.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = scheduleProgressText(card),
                modifier = Modifier.padding(top = SpacingTokens.spacingLg),
                color = ext.text3,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                modifier = Modifier.padding(top = SpacingTokens.spacingMd),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.spacingMd),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A missing score, a zero score or a negative score is dropped, so no score chip
                // is drawn for a card that has not been rated.
                val score = card.bangumiScore?.toDouble()?.takeIf { it > 0.0 }
                if (score != null) {
                    Row(
                        modifier = Modifier.testTag("schedule-anime-score-${card.id}"),
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.spacingLg),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painter = painterResource(AppIcons.iconResources.scoreIcon()),
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = ext.score
                        )
                        // Formats with one decimal in the default locale, so 8.26 shows as 8.3,
                        // and some locales use a comma as the separator.
                        Text(
                            text = "%.1f".format(score),
                            color = ext.score,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
                // A hiatus badge takes the place of the remarks badge. A card on hiatus never
                // shows its remarks, even when it has some.
                if (isHiatus(card)) {
                    ScheduleHiatusBadge(
                        text = airingStatusText(card),
                        modifier = Modifier.testTag("schedule-anime-hiatus-${card.id}")
                    )
                } else {
                    // When remarksText returns null, nothing is added, and the row holds only the
                    // score, if there is one.
                    remarksText(card)?.let { remarks ->
                        ScheduleMetaBadge(
                            text = remarks,
                            modifier = Modifier.testTag("schedule-anime-remarks-${card.id}")
                        )
                    }
                }
            }
        }
        
        Icon(
            painter = painterResource(AppIcons.iconResources.chevronIcon()),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ext.text4
        )
    }
}

@Composable
fun ScheduleSmallPosterCard(
    card: ScheduleAnimeCard,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.extendedColors
    // The hues depend only on the title, so the same title gets the same gradient each time it is
    // drawn.
    val (hueStart, hueEnd) = hueRangeForTitle(card.title)
    
    // aspectRatio(0.7f) sets the height from the 52 dp width the row passes in, which gives about
    // 74 dp. Clipping and the border use the same small shape, so the cover's corners line up with
    // the stroke.
    Box(
        modifier = modifier
            .aspectRatio(0.7f)
            .clip(MaterialTheme.shapes.small)
            .border(
                width = 0.7.dp,
                color = ext.stroke,
                shape = MaterialTheme.shapes.small,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content lambda holds the gradient and the faint initial. XfdmCoverImage decides when
        // that content is shown instead of the image at coverUrl.
        XfdmCoverImage(
            title = card.title,
            url = card.coverUrl,
            modifier = Modifier.matchParentSize(),
        ) {
            // The first stop has a higher lightness (0.56) than the second (0.38), so the gradient
            // darkens as it runs from the start colour to the end colour.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        brush = hueGradientBrush(
                            h0 = hueStart,
                            s0 = 0.62f,
                            l0 = 0.56f,
                            h1 = hueEnd,
                            s1 = 0.58f,
                            l1 = 0.38f,
                        )
                    )
            )

            // The first character of the title is drawn at 18% opacity in the bottom-end corner,
            // as a large faint letter over the gradient.
            Text(
                text = firstCharOrDefault(card.title),
                modifier = Modifier.align(Alignment.BottomEnd),
                color = ext.onMedia.copy(alpha = 0.18f),
                fontSize = 34.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 34.sp,
            )
        }
    }
}

@Composable
fun ScheduleEmptyDayState(
    modifier: Modifier = Modifier
) {
    val ext = AppTheme.extendedColors
    
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = SpacingTokens.spacingXs, vertical = SpacingTokens.spacingXl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title and subtitle are fixed strings and do not depend on which day is shown.
        Text(
            text = "当天暂无更新安排",
            color = ext.text2,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "内容筹备中 · 占位",
            modifier = Modifier.padding(top = SpacingTokens.spacingLg),
            color = ext.text4,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun ScheduleMetaBadge(
    text: String,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.extendedColors
    Surface(
        shape = MaterialTheme.shapes.extraSmall,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // The caller's modifier is applied to the inner Text, not to the Surface, so a testTag
        // passed in ends up on the text node.
        Text(
            text = text,
            modifier = modifier.padding(horizontal = SpacingTokens.spacingMd, vertical = SpacingTokens.spacingLg),
            color = ext.text3,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun ScheduleHiatusBadge(
    text: String,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.extendedColors
    Surface(
        shape = MaterialTheme.shapes.extraSmall,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // This has the same layout as ScheduleMetaBadge, and again the caller's modifier goes on
        // the Text. The only difference is the danger text colour.
        Text(
            text = text,
            modifier = modifier.padding(
                horizontal = SpacingTokens.spacingMd,
                vertical = SpacingTokens.spacingLg
            ),
            color = ext.danger,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Returns the remarks with spaces trimmed from both ends, or null if the card is finished or
 * nothing is left after trimming. For example, "  EP5 " becomes "EP5", and "   " becomes null.
 */
fun remarksText(card: ScheduleAnimeCard): String? {
    val trimmed = card.remarks?.trim().orEmpty()
    return trimmed.takeUnless { card.isFinished || it.isEmpty() }
}

/**
 * Reads the clock on each call, so the same card can change from hiatus to not hiatus across
 * recompositions as time passes.
 */
fun isHiatus(card: ScheduleAnimeCard): Boolean {
    return HiatusRules.isHiatus(card.hiatusUntilEpochMillis, System.currentTimeMillis())
}

/**
 * Reads the clock on its own, separately from isHiatus, so the two calls in a row see slightly
 * different times.
 */
fun airingStatusText(card: ScheduleAnimeCard): String {
    // Falls back to a fixed label whenever HiatusRules.hiatusText returns null.
    return HiatusRules.hiatusText(card.hiatusUntilEpochMillis, System.currentTimeMillis()) ?: "停播中"
}

/**
 * Finished is checked first, so a finished card never shows its current episode. Then the branches
 * go from the most known to the least known.
 */
fun scheduleProgressText(card: ScheduleAnimeCard): String {
    val current = card.currentEpisodes
    val total = card.totalEpisodes
    return when {
        // For example, a finished card with 12 total episodes gets the review label with the total
        // of 12.
        card.isFinished && total != null -> "经典回顾 · 全$total 话"
        card.isFinished -> "经典回顾 · 已完结"
        // For example, current 5 and total 12 on a card that is still airing gives the airing
        // label with 5 / 12. With current 5 and no total, only 5 is shown.
        current != null && total != null -> "连载中 · 更新至第 $current / $total 集"
        current != null -> "连载中 · 更新至第 $current 集"
        else -> "连载中"
    }
}

fun hueRangeForTitle(title: String): Pair<Int, Int> {
    // Kotlin's % keeps the sign of the dividend, which gives -359 to 359, and abs then maps that
    // to 0 to 359. For example, a hash of -725 gives -5, so the start hue is 5.
    val start = kotlin.math.abs(title.hashCode() % 360)
    // The end hue is 20 degrees further on and wraps at 360. For example, a start of 350 gives an
    // end of 10.
    return start to ((start + 20) % 360)
}

fun firstCharOrDefault(title: String): String {
    // A title with no characters falls back to a fixed glyph, so the poster always has a letter to
    // draw.
    return title.firstOrNull()?.toString() ?: "稀"
}

fun hueGradientBrush(
    h0: Int,
    s0: Float,
    l0: Float,
    h1: Int,
    s1: Float,
    l1: Float,
): Brush {
    // linearGradient is called without offsets, so it runs from the top-left corner to the
    // bottom-right corner of the area it fills.
    return Brush.linearGradient(
        colors = listOf(
            hslToColor(h0, s0, l0),
            hslToColor(h1, s1, l1),
        )
    )
}

// Converts hue (degrees), saturation and lightness to an RGB color.
fun hslToColor(h: Int, s: Float, l: Float): Color {
    // c is the chroma. It is largest at a lightness of 0.5 and shrinks to 0 at lightness 0 or 1.
    val c = (1f - kotlin.math.abs(l * 2f - 1f)) * s
    // x is the second-largest channel before the offset. It rises and falls in a zigzag across
    // each 60-degree sector of hue.
    val x = c * (1f - kotlin.math.abs((h / 60f % 2f) - 1f))
    // m is added to every channel to lift the result to the asked-for lightness. For s and l
    // between 0 and 1, each channel stays between 0 and 1.
    val m = l - c / 2f
    
    // Integer division picks the 60-degree sector, so hues 0 to 359 give indexes 0 to 5. Index 5
    // and any other value fall to the else branch.
    val (r, g, b) = when (h / 60) {
        0 -> Triple(c, x, 0f)
        1 -> Triple(x, c, 0f)
        2 -> Triple(0f, c, x)
        3 -> Triple(0f, x, c)
        4 -> Triple(x, 0f, c)
        else -> Triple(c, 0f, x)
    }
    
    // Worked example for h=200, s=0.5, l=0.5: c is 0.5, x is about 0.333, m is 0.25, and the
    // sector is 3. That gives (0, 0.333, 0.5), and after adding m the colour is about (0.25,
    // 0.583, 0.75).
    return Color(r + m, g + m, b + m)
}
