package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens
import app.timeformat.TimeFormatter

// Bottom bar for writing a comment: the reply-target chip, the text input
// (its decoration shows the mute notice) and the send button.
@Composable
internal fun CommentComposerBar(
    sending: Boolean,
    status: Int,
    mutedUntil: String?,
    muteReason: String?,
    replyTarget: CommentReplyTarget?,
    onClearReplyTarget: () -> Unit,
    onPost: (String, Long?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Saveable, so a draft survives configuration changes and state restoration.
    val inputText = rememberSaveable { createTextState() }
    val dividerColor = AppTheme.palette.surface
    // Muting depends only on mutedUntil being present. A muteReason on its own neither mutes nor
    // shows a hint.
    val isMuted = mutedUntil != null
    val muteHintText = mutedUntil?.let {
        // When the timestamp cannot be formatted, the fixed word "到期" is shown instead of the raw
        // string. The reason suffix is added only when it is non-blank.
        val displayTime = TimeFormatter.formatDateTimeString(it) ?: "到期"
        val reasonPart = if (!muteReason.isNullOrBlank()) "，原因：$muteReason" else ""
        "你已被禁言至 $displayTime$reasonPart"
    }

    // Background and divider come before the inset padding, so they also fill the area behind the
    // navigation bar and keyboard.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .drawBehind { drawDivider2(dividerColor, this) }
            .navigationBarsPadding()
            .imePadding()
            .padding(
                horizontal = SpacingTokens.horizontal,
                vertical = SpacingTokens.vertical,
            ),
        verticalArrangement = Arrangement.Top,
    ) {
        if (replyTarget != null) {
            val replyBg = AppTheme.palette.chip
            Row(
                modifier = Modifier
                    .padding(bottom = SpacingTokens.vertical)
                    .clip(shape = MaterialTheme.shapes.small)
                    .background(color = replyBg)
                    .padding(
                        horizontal = SpacingTokens.vertical,
                        vertical = SpacingTokens.small,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            ) {
                Text(
                    text = "回复 @${replyTarget.authorName}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Icon(
                    painter = painterResource(AppIcons.close),
                    contentDescription = "取消回复",
                    tint = AppTheme.palette.secondary,
                    modifier = Modifier
                        .size(14.dp)
                        .pointerInput(Unit) {
                            // Only a tap is detected here, so the icon gets no click semantics or
                            // ripple.
                            detectTapGestures(onTap = { onClearReplyTarget() })
                        },
                )
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.vertical),
        ) {
            val textValue = getStateText(inputText)
            // Input is editable only when status is 0, nothing is sending and no mute is active.
            val isEnabled = !sending && status == 0 && !isMuted

            BasicTextField(
                value = textValue,
                onValueChange = { value -> onCommentTextChanged(inputText, value) },
                modifier = Modifier.weight(1f),
                enabled = isEnabled,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = AppTheme.palette.text),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { innerTextField ->
                    CommentInputDecorator(
                        replyTarget = replyTarget,
                        muteHintText = muteHintText,
                        status = status,
                        inputText = inputText,
                        innerTextField = innerTextField,
                    )
                },
            )

            // Uses the same gates as isEnabled, plus non-blank text, so whitespace-only input
            // cannot be sent.
            val canSend = !getStateText(inputText).isBlank() && !sending && status == 0 && !isMuted
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(
                        if (canSend) MaterialTheme.colorScheme.primary else AppTheme.palette.disabled,
                    )
                    .then(
                        if (canSend) {
                            // Keyed on the text and reply target so the tap handler restarts and
                            // posts with the current target's commentId instead of one captured
                            // earlier.
                            Modifier.pointerInput(textValue, replyTarget) {
                                // The text is read again at tap time and trimmed, and the input is
                                // cleared only after onPost returns. The reply target is not
                                // cleared here.
                                detectTapGestures(onTap = {
                                    onPost(
                                        readInputText(inputText).trim(),
                                        replyTarget?.commentId,
                                    )
                                    writeInputText(inputText, "")
                                })
                            }
                        } else {
                            // Without canSend no tap detector is attached, so tapping while blank,
                            // sending, muted or with a non-zero status does nothing.
                            Modifier
                        },
                    )
                    .testTag("comment-send"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(AppIcons.send),
                    contentDescription = "发送",
                    tint = if (canSend) AppTheme.palette.onPrimary else AppTheme.palette.secondary,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
