/*
 * Draws a fixed-width vertical navigation rail that shows every XfdmTab entry in declaration order
 * and marks the one equal to activeTab as selected. Selection is not stored here. A click only
 * reports its tab through onTabSelected, so the caller must pass the new activeTab back before the
 * highlight moves. Each item animates its shared tint whenever selected changes. It also plays a
 * short scale pop when it becomes selected. The Profile tab shows an avatar in place of its icon
 * when profileName has visible text.
 */
package com.obnetor.xfdm.core.ui.navigation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import theme.AppTheme
import theme.MotionTokens
import theme.SpacingTokens

@Composable
fun XfdmNavigationRail(
    activeTab: XfdmTab,
    onTabSelected: (XfdmTab) -> Unit,
    modifier: Modifier = Modifier,
    profileName: String? = null,
) {
    // The rail is 96 dp wide, fills the available height and paints the surface color behind the
    // padding.
    Column(
        modifier = modifier
            .testTag("xfdm-navigation-rail")
            .fillMaxHeight()
            .width(96.dp)
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = SpacingTokens.medium, vertical = SpacingTokens.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Pushes the item group below the top padding by one more large gap before the weighted
        // column starts.
        Spacer(Modifier.size(SpacingTokens.large))
        // weight(1f) gives this column all remaining height, and spacedBy with CenterVertically
        // centers the items as one group with medium gaps between them.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(
                SpacingTokens.medium,
                androidx.compose.ui.Alignment.CenterVertically
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Rail order follows the enum's declaration order.
            XfdmTab.entries.forEach { tab ->
                XfdmNavigationRailItem(
                    tab = tab,
                    selected = tab == activeTab,
                    profileName = profileName,
                    onClick = { onTabSelected(tab) },
                )
            }
        }
    }
}

@Composable
fun XfdmNavigationRailItem(
    tab: XfdmTab,
    selected: Boolean,
    profileName: String?,
    onClick: () -> Unit,
) {
    // One animated color drives the icon tint, the avatar border and the label, moving between
    // primary and the unselected color over 150 ms.
    val iconTint by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primary else AppTheme.colors.unselectedContent,
        animationSpec = tween(
            durationMillis = 150,
            easing = MotionTokens.standardEasing
        ),
        label = "navigation-rail-item-foreground",
    )
    // Remembered so the scale survives recomposition. It starts at 1f, so items that are never
    // selected stay at normal size.
    val iconScale = remember { Animatable(1f) }
    // Briefly pops the icon up and back when the tab becomes selected.
    LaunchedEffect(selected) {
        if (selected) {
            // Resetting to 1f first makes the keyframes start from rest, even if an earlier pop
            // was cut short.
            iconScale.snapTo(1f)
            // The target equals the start value, so all visible motion comes from the keyframes.
            // The icon grows to 1.15 at 140 ms and settles back to 1 at 420 ms.
            iconScale.animateTo(
                targetValue = 1f,
                animationSpec = keyframes {
                    durationMillis = 420
                    1.15f at 140 using MotionTokens.emphasizedEasing
                    1f at 420 using MotionTokens.emphasizedEasing
                }
            )
        }
    }

    Column(
        modifier = Modifier
            .clip(MaterialTheme.shapes.large)
            .debouncedClickableNoIndication(
                debounceMillis = 200,
                onClick = onClick,
            )
            .padding(horizontal = SpacingTokens.medium, vertical = SpacingTokens.small),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null, empty or whitespace-only profileName falls through to the tab's drawable icon.
        // Otherwise the name is passed as the avatar's avatarUrl.
        if (tab == XfdmTab.Profile && !profileName.isNullOrBlank()) {
            XfdmProfileNavigationAvatar(
                avatarUrl = profileName,
                borderColor = iconTint,
                modifier = Modifier.scale(iconScale.value),
            )
        } else {
            // The tab label doubles as the icon's content description for accessibility.
            Icon(
                painter = painterResource(tab.icon),
                contentDescription = tab.label,
                modifier = Modifier
                    .size(22.dp)
                    .scale(iconScale.value),
                tint = iconTint,
            )
        }
        // The label is capped at one line, so long labels cannot grow the item's height.
        Text(
            text = tab.label,
            color = iconTint,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
