/*
 * Draws the chat tab of an open watch-together room and the rows it lists. ValraLiaChatTab ticks a
 * millisecond clock and turns the chat's cooldown deadline into whole seconds. That number feeds
 * the banner, the send button's enabled state and the rows' content. The draft text is held here
 * and is cleared only when actions.onSendChat returns true. Rows are drawn through
 * ChatLazyItemContent with the palette built by chatPalette, and the message delegates below share
 * that palette and ChatBubble. Every user action goes out through ValraLiaPlayActions, so the
 * draft is the tab's only state of its own.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmTextField
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaChatDelivery
import kotlinx.coroutines.delay
import theme.AppTheme
import theme.SpacingTokens

/**
 * The play page's 聊天 tab while a room is open: the room's subtitle (it opens the room panel; the host also invites),
 * the room's action strip, the chat banner, the chat rows ([ChatLazyItemContent]) and the composer. Sending,
 * retrying, claiming and leaving go through [actions].
 */
@Composable
internal fun ValraLiaChatTab(chat: ValraLiaChatUi, presentation: ValraLiaPresentation?, actions: ValraLiaPlayActions, modifier: Modifier = Modifier) {
    val palette = chatPalette()
    // The send cooldown is on the view model's clock (System.nanoTime in milliseconds), read again every second.
    val nowMs by produceState(System.nanoTime() / 1_000_000, chat.cooldownUntilMs) {
        while (true) {
            value = System.nanoTime() / 1_000_000
            delay(1_000L)
        }
    }
    // Remaining milliseconds are rounded up to whole seconds: a deadline of 10_500 and a now of
    // 9_000 give (1_500 + 999) / 1_000 = 2. A deadline already passed goes negative and is clamped
    // to 0, and no deadline gives 0.
    val cooldownSeconds = chat.cooldownUntilMs?.let { ((it - nowMs + 999) / 1_000).coerceAtLeast(0L) } ?: 0L
    // Saveable, so an unsent draft survives recreation of the screen.
    var draft by rememberSaveable { mutableStateOf("") }
    Column(modifier.padding(horizontal = SpacingTokens.md()), verticalArrangement = Arrangement.spacedBy(SpacingTokens.sm())) {
        // Without a presentation, neither the subtitle row nor the action strip is drawn; the
        // banner, rows and composer still are.
        presentation?.let { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The hint's danger flag only switches its colour; the whole text is the tap
                // target that opens the room panel.
                val subtitle = buildMemberHint(p)
                Text(subtitle.text, Modifier.weight(1f).clickable(onClick = actions.onOpenRoom),
                    color = if (subtitle.danger) palette.danger else palette.title, style = MaterialTheme.typography.bodyMedium)
                // Only the host gets the invite button.
                if (p.isHost) XfdmButton(text = "邀请好友", onClick = actions.onOpenInvite)
            }
            // A null strip means no row is drawn at all.
            buildActionStrip(p)?.let { strip ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(strip.text, Modifier.weight(1f), color = palette.name, style = MaterialTheme.typography.bodySmall)
                    when (strip.action) {
                        // Taking over is styled as the primary action; leaving keeps the default
                        // button look.
                        ValraLiaStripAction.Claim -> XfdmButton(text = "接管", onClick = actions.onClaim, colors = ButtonDefaults2.primary())
                        ValraLiaStripAction.Leave -> XfdmButton(text = "退出一起看", onClick = actions.onLeave)
                    }
                }
            }
        }
        // The banner depends on the connection and the cooldown seconds. A Warning tone is drawn
        // in the danger colour and any other tone in the muted meta colour.
        ValraLiaChatMapper.bannerFor(chat.connection, cooldownSeconds)?.let { banner ->
            Text(banner.text, color = if (banner.tone == ValraLiaChatBannerTone.Warning) palette.danger else palette.meta,
                style = MaterialTheme.typography.bodySmall)
        }
        // Built once per composition and handed to each lazy item, together with the current
        // clock. The retry callback passes its argument on to actions.onRetryChat as a String.
        val item = ChatLazyItemContent(chat.rows, palette, chat, nowMs) { actions.onRetryChat(it as String) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("valralia-chat-rows")) {
            // Row keys give items a stable identity as rows are added or removed, so each key must
            // be unique within chat.rows, as LazyColumn requires.
            items(chat.rows.size, key = { chat.rows[it].key }) { item(this, it) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sm())) {
            // The placeholder wording depends on whether anyone besides this member is in the
            // room, and the trailing label is the draft's counter text.
            XfdmTextField(value = draft, onValueChange = { draft = it }, modifier = Modifier.weight(1f),
                placeholder = ValraLiaChatMapper.hintText(chat.memberCount > 1), trailingLabel = ValraLiaChatMapper.counterText(draft))
            // A refused send (invalid text, chat unavailable) keeps the draft.
            XfdmButton(text = "发送", onClick = { if (actions.onSendChat(draft)) draft = "" }, colors = ButtonDefaults2.primary(),
                enabled = ValraLiaChatMapper.canSend(draft, chat.canSend, cooldownSeconds))
        }
    }
}

/**
 * Maps the app theme onto the chat palette. The own bubble and the host tag share the brand-subtle
 * fill, and with bodyStyleLarge false, ChatBubble uses bodyMedium.
 */
@Composable
private fun chatPalette(): ChatPalette {
    val colors = AppTheme.colors
    return ChatPalette(
        title = colors.textPrimary,
        text = colors.textPrimary,
        name = colors.text2,
        meta = colors.text3,
        hint = colors.text3,
        divider = colors.divider,
        otherBubble = colors.bg3,
        mineBubble = colors.brandSubtle,
        hostTagBg = colors.brandSubtle,
        hostTagText = colors.brand400,
        danger = colors.danger,
        retry = colors.brand400,
        inputBg = colors.bg2,
        inputBorder = colors.stroke,
        placeholder = colors.textPlaceholder,
        sendDisabled = colors.text4,
        showAvatar = false,
        bodyStyleLarge = false,
    )
}

/** The mark where chat messages were missed (the chat link was interrupted). */
@Composable
internal fun ChatGapRowDelegate(palette: ChatPalette) {
    // Full width, so the notice sits on its own line between messages.
    Text("断线期间的消息不会补发", Modifier.fillMaxWidth().padding(vertical = 4.dp), color = palette.meta,
        style = MaterialTheme.typography.labelSmall)
}

/** One of this member's messages: its delivery, and for a failed one why and, if it can be, a retry. */
@Composable
internal fun MineMessageDelegate(row: ValraLiaChatRow.Message, palette: ChatPalette, canSend: Boolean, onRetry: (Any?) -> Any?) {
    // End alignment pushes this member's bubbles and their status to the right edge.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = Alignment.End) {
        ChatBubble(row.text, palette.mineBubble, palette)
        // Sending shows a fixed label, Sent shows the time only when the row has one, and Failed
        // shows the reason from statusText.
        when (row.delivery) {
            ValraLiaChatDelivery.Sending -> Text("发送中", color = palette.meta, style = MaterialTheme.typography.labelSmall)
            ValraLiaChatDelivery.Sent -> row.time?.let { Text(it, color = palette.meta, style = MaterialTheme.typography.labelSmall) }
            ValraLiaChatDelivery.Failed -> Row(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sm())) {
                Text(ValraLiaChatMapper.statusText(row), color = palette.danger, style = MaterialTheme.typography.labelSmall)
                // A failure that cannot be retried shows its reason with no retry link.
                if (row.retryable) {
                    // The link stays visible but ignores taps while sending is not allowed, and it
                    // takes the disabled colour. A tap hands the row's messageId to onRetry.
                    Text("重试", Modifier.clickable(enabled = canSend) { onRetry(row.messageId) },
                        color = if (canSend) palette.retry else palette.sendDisabled, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Another member's message: name, host tag, whether they left, time, text. */
@Composable
internal fun OtherMessageDelegate(row: ValraLiaChatRow.Message, palette: ChatPalette) {
    // Start-aligned, unlike this member's own messages, with the header row above the bubble.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sm()), verticalAlignment = Alignment.CenterVertically) {
            Text(row.name, color = palette.name, style = MaterialTheme.typography.labelSmall)
            // The host tag is a small rounded label in the brand colours.
            if (row.isHost) {
                Text("主控", Modifier.background(palette.hostTagBg, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp),
                    color = palette.hostTagText, style = MaterialTheme.typography.labelSmall)
            }
            if (row.left) Text("已离开", color = palette.meta, style = MaterialTheme.typography.labelSmall)
            // No time is shown when the row has none.
            row.time?.let { Text(it, color = palette.meta, style = MaterialTheme.typography.labelSmall) }
        }
        ChatBubble(row.text, palette.otherBubble, palette)
    }
}

@Composable
private fun ChatBubble(text: String, color: Color, palette: ChatPalette) {
    // Wraps the text in a bubble with 12dp corners; the fill comes from the caller and the text
    // colour from the palette.
    Text(
        text,
        Modifier.background(color, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 8.dp),
        color = palette.text,
        style = if (palette.bodyStyleLarge) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
    )
}
