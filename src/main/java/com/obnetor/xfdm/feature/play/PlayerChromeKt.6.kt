package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.obnetor.xfdm.feature.play.watchtogether.LocalChatChromeEntry
import com.obnetor.xfdm.feature.play.watchtogether.LocalPlaybackGuard
import com.obnetor.xfdm.feature.play.watchtogether.ValraLiaChatChromeButton
import com.obnetor.xfdm.feature.play.watchtogether.valraLiaStatusLine
import theme.AppTheme
import theme.SpacingTokens

/** 播放器顶栏：返回、标题与集数/房间状态，横屏时附加时钟、快进与聊天入口，以及投屏和设置按钮。 */
@Composable
internal fun PlayerTopChrome(
    title: String,
    epLabel: String,
    landscape: Boolean,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    startSlot: @Composable () -> Unit = {},
    castVisible: Boolean = false,
    castActive: Boolean = false,
    onCast: () -> Unit = {},
    skipForwardVisible: Boolean = false,
    onSkipForward: () -> Unit = {},
    chromeTargetHintContent: (@Composable () -> Unit)? = null,
) {
    val color = AppTheme.color
    // Landscape uses tighter side and top padding but a larger bottom padding than portrait.
    val pad = if (landscape) SpacingTokens.small else SpacingTokens.medium
    val bottom = if (landscape) SpacingTokens.large else SpacingTokens.small
    Row(
        modifier = modifier
            .then(topChromeModifier(landscape))
            .padding(start = pad, top = pad, end = pad, bottom = bottom),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChromeIconButton(onBack, "返回") { TopChromeIcon(color) }
        Spacer(Modifier.width(SpacingTokens.extraSmall))
        // Weight 1 gives the title column all width left over after the fixed-size buttons, which
        // keeps the trailing controls pinned to the end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = color.chromeContent,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = if (landscape) {
                    MaterialTheme.typography.titleMedium
                } else {
                    MaterialTheme.typography.titleSmall
                },
            )
            val guard = LocalPlaybackGuard.current
            val room = guard.room
            val roomPresentation = room?.presentation
            // The second line appears only when there is an episode label or a watch room with a
            // presentation; otherwise the title stands alone in the column.
            if (epLabel.isNotBlank() || roomPresentation != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (epLabel.isNotBlank()) {
                        // With fill = false the label takes only the width it needs, but it
                        // shrinks and ellipsizes first, so the room status after it keeps its
                        // space.
                        Text(
                            epLabel,
                            modifier = Modifier.weight(1f, fill = false),
                            color = color.chromeContent.copy(alpha = 0.75f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = if (landscape) {
                                MaterialTheme.typography.bodySmall
                            } else {
                                MaterialTheme.typography.labelSmall
                            },
                        )
                    }
                    if (roomPresentation != null) {
                        // The separator appears only when both the episode label and the room
                        // status are shown.
                        if (epLabel.isNotBlank()) {
                            Text(
                                " · ",
                                color = color.chromeContent.copy(alpha = 0.75f),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        valraLiaStatusLine(
                            presentation = roomPresentation,
                            visible = true,
                            compact = true,
                        )
                    }
                }
            }
        }
        // The start slot sits between the title column and the trailing buttons.
        startSlot()
        // The clock, skip-forward button and chat entry exist only in landscape; portrait shows
        // just the cast and settings buttons after the start slot.
        if (landscape) {
            FullscreenClock()
            if (skipForwardVisible) {
                ChromeIconButton(
                    onSkipForward,
                    "快进",
                    Modifier
                        .testTag("player-chrome-skip-forward")
                        .withTargetPosition(ChromeHintTarget.SkipForward, chromeTargetHintContent),
                ) { TopChromeSizedIcon(color) }
            }
            // The chat button appears only when a chat entry is provided through the composition
            // local.
            LocalChatChromeEntry.current?.let { chat ->
                ValraLiaChatChromeButton(
                    unread = chat.unread,
                    onClick = chat.onToggle,
                )
            }
        }
        if (castVisible) {
            CastTarget(
                active = castActive,
                onClick = onCast,
                modifier = Modifier.withTargetPosition(ChromeHintTarget.Cast, chromeTargetHintContent),
            )
        }
        // Settings is always shown and is always the last button in the row.
        ChromeIconButton(
            onOpenSettings,
            "设置",
            Modifier.withTargetPosition(ChromeHintTarget.Settings, chromeTargetHintContent),
        ) { TopChromeToggleIcon(color, landscape) }
    }
}
