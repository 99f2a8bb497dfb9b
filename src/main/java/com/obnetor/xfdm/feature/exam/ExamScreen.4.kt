package com.obnetor.xfdm.feature.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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

import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.domain.model.profile.ProfileExamQuestionType

import com.obnetor.xfdm.core.ui.component.ButtonStyles
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmCoverImageFromUrl

import theme.AppShapes2
import theme.AppTheme
import theme.SpacingTokens

import icons.AppIcons

@Composable
fun CaptchaContent(
    part: ProfileExamPart,
    captchaError: CaptchaError?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
) {
    val palette = AppTheme.palette()
    // A null captchaError is the idle, not-yet-verified state. Any non-null error switches the
    // tint, background, icon and texts to the failure look together.
    val iconTint = if (captchaError == null) {
        MaterialTheme.colorScheme.primary
    } else {
        palette.danger
    }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ExamTopBar(getPartLabel(part), AppIcons.topBarIcon(), onBack)
        // weight(1f) gives this box all the height left under the top bar, so the prompt is
        // centred in the remaining space rather than the whole screen.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = SpacingTokens.medium()),
            contentAlignment = Alignment.Center,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier.size(84.dp).clip(AppShapes2.rounded()).background(if (captchaError == null) palette.brandSubtle else palette.danger.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(painterResource(if (captchaError == null) AppIcons.idleIcon() else AppIcons.failedIcon()), null, Modifier.size(38.dp), iconTint)
                }
                Spacer(Modifier.height(SpacingTokens.medium()))
                Text(if (captchaError == null) "开始前，请完成拼图验证" else "验证未通过", color = palette.textPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(SpacingTokens.tiny()))
                Text(if (captchaError == null) "拖动滑块，把拼图补全到缺口位置\n由 极验 GeeTest 提供验证服务" else captchaErrorMessage(captchaError.code), color = palette.text2, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                if (captchaError != null) {
                    Spacer(Modifier.height(SpacingTokens.tiny()))
                    Text("code: ${captchaError.code}", color = palette.text3, style = MaterialTheme.typography.labelSmall)
                }
                // The retry button appears only after a failure. In the idle state the page has no
                // button to start verification.
                if (captchaError != null) {
                    Spacer(Modifier.height(SpacingTokens.medium()))
                    XfdmButton(
                        "重新验证",
                        onRetry,
                        style = ButtonStyles.primary(),
                        size = XfdmButtonSize.Large,
                        modifier = Modifier.fillMaxWidth(),
                        leadingIcon = AppIcons.retryIcon(),
                    )
                }
            }
        }
    }
}

internal fun formatTime(seconds: Int): String {
    val safe = seconds.coerceAtLeast(0)
    // Negative input is clamped to zero before formatting. Minutes are not wrapped into hours, so
    // 125 gives "02:05" and 3700 gives "61:40".
    return "%02d:%02d".format(safe / 60, safe % 60)
}

/**
 * The when is exhaustive with no else, so adding a question type fails to compile until it gets a
 * label here. Unknown falls back to a generic label.
 */
internal fun questionTypeLabel(type: ProfileExamQuestionType): String = when (type) {
    ProfileExamQuestionType.Single -> "单选题"
    ProfileExamQuestionType.Multi -> "多选题 · 可多选"
    ProfileExamQuestionType.Judge -> "判断题"
    ProfileExamQuestionType.Unknown -> "选择题"
}

@Composable
fun ContributorSignatureRow(
    nickname: String,
    avatar: String?,
) {
    val palette = AppTheme.palette()
    // This spacer is emitted into the caller's layout above the row, not inside it.
    Spacer(Modifier.height(SpacingTokens.small()))
    Row(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.tiny()), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(SpacingTokens.medium())
                .clip(AppShapes2.rounded())
                .background(palette.brandSubtle),
            contentAlignment = Alignment.Center,
        ) {
            if (avatar != null) {
                XfdmCoverImageFromUrl(
                    nickname,
                    avatar,
                    Modifier.size(SpacingTokens.medium()),
                    "",
                ) {
                    // The same contributor icon as in the null-avatar branch is passed as the
                    // image call's trailing content.
                    Icon(painterResource(AppIcons.contributorIcon()), null, Modifier.size(14.dp), MaterialTheme.colorScheme.primary)
                }
            } else {
                Icon(painterResource(AppIcons.contributorIcon()), null, Modifier.size(14.dp), MaterialTheme.colorScheme.primary)
            }
        }
        Text("贡献者：$nickname", color = palette.text3, style = MaterialTheme.typography.labelMedium)
    }
}
