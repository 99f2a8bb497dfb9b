package com.obnetor.xfdm.feature.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize

import icons.AppIcons
import theme.AppShapes2
import theme.AppTheme
import theme.SpacingTokens

// Centered result block (icon badge, title, body, optional tag) followed by a full-width footer button.
@Composable
fun BoundaryResult(
    scope: ColumnScope,
    isError: Boolean,
    title: String,
    body: String,
    tag: String?,
    buttonText: String,
    onClick: () -> Unit,
) {
    val palette = AppTheme.colors
    // with(scope) brings the ColumnScope receiver into reach so Modifier.weight resolves, so
    // callers must pass the scope of the enclosing Column.
    with(scope) {
        // weight(1f) takes all height the footer leaves free, which keeps the button pinned to the
        // bottom while the result block centers in the rest.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = SpacingTokens.large),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .clip(AppShapes2.iconContainer)
                    .background(
                        if (isError) palette.danger.copy(alpha = 0.12f) else palette.score.copy(alpha = 0.14f),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative; the title text carries the meaning.
                Icon(
                    painter = painterResource(AppIcons.boundaryResult),
                    contentDescription = null,
                    modifier = Modifier.size(38.dp),
                    tint = if (isError) palette.danger else palette.score,
                )
            }
            Spacer(Modifier.height(SpacingTokens.large))
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = palette.textPrimary,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(SpacingTokens.small))
            Text(
                text = body,
                style = MaterialTheme.typography.bodyMedium,
                color = palette.textSecondary,
                textAlign = TextAlign.Center,
            )
            // A null tag drops both the spacer and the chip; the chip is always styled in danger
            // colors, even when isError is false.
            tag?.let {
                Spacer(Modifier.height(SpacingTokens.medium))
                ExamTag(it, color = palette.danger.copy(alpha = 0.1f), contentColor = palette.danger)
            }
        }
        FooterColumn {
            XfdmButton(
                text = buttonText,
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                variant = ButtonDefaults2.primary,
            )
        }
    }
}

/**
 * Any code not listed here, including an empty one, falls through to the generic failure text.
 */
fun errorMessage(code: String, cooldownSeconds: Int?): String =
    when (code) {
        "etiquette_required" -> "需要先通过礼仪考试，才能开始综合考试。"
        "in_cooldown" -> cooldownSeconds?.let { "请在 ${formatTime(it)} 后再来挑战" } ?: "冷却中，请稍后再试"
        "question_pool_insufficient" -> "题库正在维护，请稍后再试。"
        "already_passed" -> "你已经通过了这场考试，无需重复参加。"
        "email_not_verified" -> "请先在账号验证中完成邮箱验证。"
        "rate_limited" -> "请求过于频繁，请稍后再试。"
        "exam_locked" -> "你的考试资格已被管理员暂停，解锁后仍需重新通过考试。"
        else -> "操作失败，请稍后重试。"
    }

/**
 * Keeps the same code set as errorMessage, so a code added there should get a title here too.
 */
fun shortErrorTitle(code: String): String =
    when (code) {
        "etiquette_required" -> "请先通过礼仪考试"
        "in_cooldown" -> "冷却中"
        "question_pool_insufficient" -> "题库暂不可用"
        "already_passed" -> "该考试已通过"
        "email_not_verified" -> "请先验证邮箱"
        "rate_limited" -> "操作过于频繁"
        "exam_locked" -> "考试资格已暂停"
        else -> "暂时无法开始"
    }

/**
 * Any other code, such as a misaligned or expired puzzle, gets the retry prompt.
 */
fun captchaErrorMessage(code: String): String =
    when (code) {
        "captcha_unavailable" -> "验证服务暂时不可用，请稍后重试"
        "captcha_misconfigured" -> "验证配置异常，请联系管理员"
        "captcha_error" -> "验证数据异常，请重新验证"
        else -> "拼图未对齐，或验证已过期。请重新拖动完成验证。"
    }
