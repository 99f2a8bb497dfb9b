/*
 * Builds the watch-together sheet bodies from plain values and callbacks and keeps no state of its
 * own. resolvePlayShareExtra picks the optional second share row that playShareContent draws. The
 * entry cards start a create or a join, the invite body shows the room code with copy, share and
 * reset, and the panel lists the members above one exit button. Every tap goes back through a
 * callback, so the caller owns all room state and busy flags.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmSheetActionRow
import theme.SpacingTokens

/* The sheets the play page opens for watching together: share, entry, invite and room panel. */

/** What the share sheet offers besides a plain share: starting a room, or inviting into the host's room. */
internal fun resolvePlayShareExtra(canStartTogether: Boolean, inRoom: Boolean, isHost: Boolean): PlayShareExtra? = when {
    // Being in a room outranks canStartTogether: a host gets the invite row, and a member gets no
    // extra row at all.
    inRoom -> if (isHost) PlayShareExtra.InviteToRoom else null
    // Reached only outside a room; for example, canStartTogether=true with inRoom=false gives
    // WatchTogether.
    canStartTogether -> PlayShareExtra.WatchTogether
    else -> null
}

@Composable
internal fun playShareContent(extra: PlayShareExtra?, onSimply: () -> Unit, onTogether: () -> Unit, onFriend: () -> Unit) {
    // The plain share row always comes first, and an extra row, when there is one, comes last
    // without a divider.
    XfdmSheetActionRow(label = "分享链接", onClick = onSimply)
    when (extra) {
        PlayShareExtra.WatchTogether -> XfdmSheetActionRow(label = "和好友一起看", onClick = onTogether, divider = false)
        PlayShareExtra.InviteToRoom -> XfdmSheetActionRow(label = "邀请好友加入房间", onClick = onFriend, divider = false)
        // With no extra, nothing more is drawn and the share row stands alone.
        null -> Unit
    }
}

@Composable
internal fun valraLiaEntryCards(noCode: Boolean, onCreateRoom: () -> Unit, onJoinRoom: () -> Unit) {
    // While a create is pending the create entry shows progress and takes no second tap.
    XfdmSheetActionRow(label = if (noCode) "正在创建房间…" else "创建房间，邀请好友", onClick = { if (!noCode) onCreateRoom() })
    // Joining stays tappable while a create is pending.
    XfdmSheetActionRow(label = "输入邀请码加入", onClick = onJoinRoom, divider = false)
}

@Composable
internal fun valraLiaInviteContent(
    code: String?,
    maxMembers: Int,
    onCopy: (String) -> Unit,
    onShare: (String) -> Unit,
    onReset: () -> Unit,
    resetting: Boolean,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = SpacingTokens.md()), verticalArrangement = Arrangement.spacedBy(SpacingTokens.sm())) {
        // A placeholder shows until the code arrives.
        Text(code?.let { formatRoomCode(it) } ?: "邀请码获取中…", style = MaterialTheme.typography.headlineSmall)
        Text("最多 $maxMembers 人一起看", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sm())) {
            // Copy and share get no handler while code is null; once the code is known, each tap
            // passes that code.
            XfdmButton(text = "复制", onClick = code?.let { { onCopy(it) } }, modifier = Modifier.weight(1f))
            XfdmButton(text = "分享", onClick = code?.let { { onShare(it) } }, modifier = Modifier.weight(1f), colors = ButtonDefaults2.primary())
        }
        // Reset always has its handler; resetting only switches the button to its loading form.
        XfdmButton(text = "重置邀请码", onClick = onReset, modifier = Modifier.fillMaxWidth(), loading = resetting)
    }
}

@Composable
internal fun valraLiaPanelContent(uiState: ValraLiaPresentation, onClose: () -> Unit, onExit: () -> Unit, actionBusy: Boolean) {
    Column(Modifier.fillMaxWidth().padding(horizontal = SpacingTokens.md()), verticalArrangement = Arrangement.spacedBy(SpacingTokens.sm())) {
        Text(buildStatusCapsule(uiState).label, style = MaterialTheme.typography.titleSmall)
        Text(buildMemberHint(uiState).text, style = MaterialTheme.typography.bodyMedium)
        // One line per member: the name, a host mark and the join time.
        uiState.members.forEach { member ->
            Text("${member.displayName}${if (member.isHost) " · 主控" else ""} · ${formatJoinTime(member)}", style = MaterialTheme.typography.bodyMedium)
        }
        // The host disbands the room for everyone; a member only leaves it.
        if (uiState.isHost) {
            // Both exit buttons are disabled while actionBusy, so a second tap cannot start
            // another close or exit.
            XfdmButton(text = "解散一起看", onClick = onClose, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults2.danger(), enabled = !actionBusy)
        } else {
            XfdmButton(text = "退出一起看", onClick = onExit, modifier = Modifier.fillMaxWidth(), enabled = !actionBusy)
        }
    }
}
