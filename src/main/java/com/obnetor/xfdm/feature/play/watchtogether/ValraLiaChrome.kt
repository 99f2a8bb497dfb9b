/*
 * Draws the room's pieces in the player's top bar. valraLiaStatusLine picks the short playback
 * capsule when compact and the full status capsule otherwise. It then maps the capsule's tone onto
 * a theme colour in a single line that ellipsizes. ValraLiaChatChromeButton is a tappable 聊天 label
 * that adds a badge from ValraLiaChatMapper.badgeCount only while there are unread messages.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import theme.AppTheme

/** 播放器顶栏中的房间状态:紧凑时用播放胶囊的短文案。 */
@Composable
internal fun valraLiaStatusLine(
    presentation: ValraLiaPresentation,
    visible: Boolean,
    compact: Boolean,
) {
    // Returns before any capsule is built, so nothing is computed or drawn while hidden.
    if (!visible) return
    val capsule = if (compact) buildPlaybackCapsule(presentation) else buildStatusCapsule(presentation)
    val colors = AppTheme.colors
    Text(
        capsule.label,
        modifier = Modifier.testTag("valralia-status-line"),
        color = when (capsule.tone) {
            ValraLiaCapsuleTone.Ok -> colors.success
            ValraLiaCapsuleTone.Neutral -> colors.onMedia
            ValraLiaCapsuleTone.Correcting -> colors.score
            ValraLiaCapsuleTone.Danger -> colors.danger
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** 横屏顶栏的「聊天」按钮,有未读时带角标。 */
@Composable
internal fun ValraLiaChatChromeButton(
    unread: Int,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .testTag("valralia-chat-chrome")
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("聊天", color = AppTheme.colors.onMedia, style = MaterialTheme.typography.labelLarge)
        // No badge is shown at zero or a negative count. The badge text comes from badgeCount
        // rather than the raw number.
        if (unread > 0) {
            Text(
                ValraLiaChatMapper.badgeCount(unread),
                modifier = Modifier.padding(start = 2.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
