package com.obnetor.appupdate

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.update.AppUpdateRelease
import theme.AppTheme
import theme.SpacingTokens

/**
 * Strips one leading list marker and the spaces after it, such as "-", "•" or a number followed by
 * ".", ")" or "、". For example, "2) 修复闪退" becomes "修复闪退".
 */
private val BulletPrefixPattern = Regex("""^(?:[-*•·]|\d+[.)、])\s*""")
/**
 * Accepts three label forms: bracketed "【新增】x", colon "修复：x" and space-separated "优化 x". The label
 * lands in group 1, 2 or 3 depending on the form, and the text in group 4. Open and close brackets
 * need not match, and a label with no following text does not match.
 */
private val LabelPrefixPattern = Regex(
    "^(?:[【\\[(（](新增|优化|修复|改进|调整|移除|变更)[】\\])）]\\s*|(新增|优化|修复|改进|调整|移除|变更)\\s*[:：]\\s*|(新增|优化|修复|改进|调整|移除|变更)\\s+)(.+)$",
)

/**
 * Failed is grouped with the active install steps, so it is treated as in progress.
 */
private val InProgressModes = setOf(
    AppUpdateUiMode.Downloading,
    AppUpdateUiMode.Verifying,
    AppUpdateUiMode.AwaitingPermission,
    AppUpdateUiMode.AwaitingConfirmation,
    AppUpdateUiMode.Installing,
    AppUpdateUiMode.Failed,
)

/**
 * Adds the two prompt states on top of every in-progress mode.
 */
private val PromptOrInProgressModes = InProgressModes + setOf(
    AppUpdateUiMode.Optional,
    AppUpdateUiMode.Required,
)

/**
 * Verifying, the awaiting states and Installing are left out, so those steps offer no cancel.
 */
private val CancelableModes = setOf(
    AppUpdateUiMode.Optional,
    AppUpdateUiMode.Required,
    AppUpdateUiMode.Downloading,
    AppUpdateUiMode.Failed,
)

/**
 * Downloading is blocking here, while Verifying and Installing are not.
 */
private val BlockingStateModes = setOf(
    AppUpdateUiMode.Required,
    AppUpdateUiMode.Failed,
    AppUpdateUiMode.Blocked,
    AppUpdateUiMode.Downloading,
)

/**
 * 文本式下载入口，点击前往官网下载完整包；withDivider 为 true 时在上方绘制分隔线。
 */
@Composable
private fun ManualDownloadLink(onClick: () -> Unit, withDivider: Boolean = false) {
    val extended = AppTheme.extendedColors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (withDivider) Modifier.drawDividerLine(color = extended.strokeSub) else Modifier)
            .padding(top = if (withDivider) SpacingTokens.topOffset() else 0.dp)
            .heightIn(min = 40.dp)
            .clip(MaterialTheme.shapes.small)
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            .testTag("app-update-manual-download"),
        contentAlignment = Alignment.Center,
    ) {
        val linkText = buildAnnotatedString {
            withStyle(SpanStyle(color = extended.text3)) { append("下载遇到困难？") }
            withStyle(
                SpanStyle(
                    color = extended.text2,
                    fontWeight = FontWeight.SemiBold,
                    textDecoration = TextDecoration.Underline,
                ),
            ) { append("点击前往官网下载完整包") }
        }
        Text(
            text = linkText,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/** 包说明条：有增量时给出"增量徽标 + 仅需下载大小 + 原大小划线"，无增量时仅展示安装包大小。 */
@Composable
private fun PackageSizeBanner(release: AppUpdateRelease) {
    val extended = AppTheme.extendedColors
    val patch = release.patch
    val spacing = SpacingTokens
    // A success tint appears only when a patch exists, so the two cases look different.
    val cardColor = if (patch != null) {
        extended.success.copy(alpha = 0.10f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(cardColor)
            .padding(horizontal = spacing.horizontalInset(), vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(spacing.gap()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (patch != null) {
            // The badge is unfilled so the tinted banner shows through it.
            PatchBadge(filled = false)
            Text(
                text = "仅需下载 ${formatBytes(patch.patchSizeBytes)}",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = extended.success,
                modifier = Modifier.weight(1f),
            )
            // The full package size is struck through to show what the patch saves.
            Text(
                text = formatBytes(release.apkSizeBytes),
                style = MaterialTheme.typography.bodySmall,
                color = extended.text3,
                textDecoration = TextDecoration.LineThrough,
            )
        } else {
            Text(
                text = "安装包大小",
                style = MaterialTheme.typography.bodyMedium,
                color = extended.text2,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = formatBytes(release.apkSizeBytes),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = extended.textPrimary,
            )
        }
    }
}

/** 标识增量的小徽标（增量色）：filled 为 false 时不填充背景，仅保留描边。 */
@Composable
private fun PatchBadge(
    color: Color = AppTheme.extendedColors.success,
    filled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val spacing = SpacingTokens
    Text(
        text = "增量",
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = color,
        modifier = modifier
            .clip(CircleShape)
            .background(
                if (filled) color.copy(alpha = 0.14f) else Color.Transparent,
            )
            .border(1.dp, color.copy(alpha = 0.38f), CircleShape)
            .padding(horizontal = spacing.gap()),
    )
}
