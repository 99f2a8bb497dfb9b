package com.obnetor.xfdm.feature.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import icons.AppIcons
import theme.AppShapes
import theme.AppTheme
import theme.SpacingTokens

@Composable
private fun ColumnScope.ScoredResult(
    result: AttemptResult.Scored,
    onSecondary: () -> Unit,
    onPrimary: () -> Unit,
) = AppTheme.colors.let { colors ->
    val etiquette = result.part == ProfileExamPart.Etiquette
    // weight(1f) gives this column the height left over after FooterColumn. The content scrolls
    // inside it while the footer buttons stay visible at the bottom.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = SpacingTokens.spaceMd),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(SpacingTokens.spaceSm))
        // A passed result gets a larger tile filled with the brand gradient. A failed one gets a
        // smaller tile with a faint danger background.
        Box(
            modifier = Modifier
                .size(if (result.passed) 84.dp else 72.dp)
                .clip(AppShapes.medium)
                .then(
                    if (result.passed) Modifier.background(Brush.linearGradient(colors.brandGradient))
                    else Modifier.background(colors.danger.copy(alpha = 0.12f)),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(if (result.passed) AppIcons.passIcon else AppIcons.failIcon),
                contentDescription = null,
                tint = if (result.passed) colors.onMedia else colors.danger,
                modifier = Modifier.size(if (result.passed) 42.dp else 34.dp),
            )
        }
        Spacer(Modifier.height(SpacingTokens.spaceMd))
        Text(
            text = when {
                result.passed && etiquette -> "恭喜通过礼仪考试"
                result.passed -> "恭喜通过综合考试"
                else -> "很遗憾，未通过"
            },
            style = MaterialTheme.typography.headlineSmall,
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(SpacingTokens.spaceSm))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = "${result.score}",
                style = if (result.passed) {
                    MaterialTheme.typography.displayMedium
                } else {
                    MaterialTheme.typography.displaySmall
                },
                color = if (result.passed) colors.textPrimary else colors.danger,
                fontWeight = FontWeight.Bold,
            )
            // With Alignment.Bottom, this bottom padding lifts the "/ max" text above the lower
            // edge it shares with the larger score.
            Text(
                text = " / ${result.maxScore}",
                style = MaterialTheme.typography.titleLarge,
                color = colors.text3,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = SpacingTokens.spaceLg),
            )
        }
        Spacer(Modifier.height(SpacingTokens.spaceLg))
        // Both ratios are multiplied by 100 and truncated, not rounded. For example, 0.875 shows
        // as 87% and 0.599 as 59%.
        Text(
            text = "正确率 ${(result.correctRatio * 100).toInt()}%　·　及格线 ${(result.passRatio * 100).toInt()}%",
            style = MaterialTheme.typography.bodySmall,
            color = colors.text2,
        )
        Spacer(Modifier.height(SpacingTokens.spaceMd))
        if (result.passed) {
            ExamNotice(
                if (etiquette) "评论功能已解锁，继续完成综合考试可解锁弹幕" else "弹幕与全部社区内容已解锁，欢迎正式加入",
                highlighted = true,
            )
            // Only the comprehensive exam adds this note, since its results never list wrong
            // answers.
            if (etiquette.not()) {
                Spacer(Modifier.height(SpacingTokens.spaceSm))
                Text(
                    text = "综合考试不展示错题",
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.text3,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // Reviews appear only when reveal is set and the list has at least one entry. If
            // reveal is true but the list is empty, this notice is shown instead.
            if (result.reveal && result.wrongReviews.isNotEmpty()) {
                WrongReviewList(result.wrongReviews)
            } else {
                ExamNotice("综合考试不返回错题与答案", highlighted = false, hint = "不展示错题解析")
            }
        }
        Spacer(Modifier.height(SpacingTokens.spaceSm))
    }
    // The footer sits outside the scrolling column, so the buttons stay reachable however long the
    // review list is.
    FooterColumn {
        ScoredResultFooter(
            result = result,
            onSecondary = onSecondary,
            onPrimary = onPrimary,
            etiquette = etiquette,
        )
    }
}

@Composable
private fun WrongReviewList(reviews: List<WrongReview>) = AppTheme.colors.let { colors ->
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 280.dp),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.spaceSm),
    ) {
        // Keys must be unique within the list. Two reviews sharing a question id would throw at
        // runtime.
        items(reviews, key = { it.question.id }) { review ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.small)
                    .background(colors.surfaceDeep, AppShapes.small)
                    .padding(SpacingTokens.spaceMd),
            ) {
                Text(
                    text = review.question.renderedStem,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textPrimary,
                )
                Spacer(Modifier.height(SpacingTokens.spaceXs))
                // Ids are sorted so the shown order does not depend on the order of selection. An
                // empty selection reads "未选择".
                Text(
                    text = "你的答案：${review.userSelectedIds.sorted().joinToString("、").ifEmpty { "未选择" }}",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.danger,
                )
                Text(
                    text = "正确答案：${review.correctIds.sorted().joinToString("、")}",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.success,
                )
                if (review.question.explanation.isNotBlank()) {
                    Spacer(Modifier.height(SpacingTokens.spaceXs))
                    Text(
                        text = review.question.explanation,
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.text3,
                    )
                }
            }
        }
    }
}

@Composable
private fun ScoredResultFooter(
    result: AttemptResult.Scored,
    onSecondary: () -> Unit,
    onPrimary: () -> Unit,
    etiquette: Boolean,
) {
    // passed is checked before reveal, so reveal changes the labels only for a failed attempt.
    val primaryLabel = when {
        result.passed && etiquette -> "继续综合考试"
        result.passed -> "前往课程中心"
        result.reveal -> "再次参加考试"
        else -> "7 天后再试"
    }
    val secondLabel = when {
        result.passed -> "留在当前页"
        result.reveal -> "返回"
        else -> "联系管理员 · 仍可提问"
    }
    GradientPrimaryButton(
        text = primaryLabel,
        onClick = onPrimary,
    )
    Spacer(Modifier.height(SpacingTokens.spaceSm))
    // A failed attempt without reveal gets the waiting-period note and an outlined button. Every
    // other case gets a ghost button.
    if (result.passed.not() && result.reveal.not()) {
        Text(
            text = "每 7 天可再次考试 · 提问入口始终开放",
            style = MaterialTheme.typography.labelSmall,
            color = AppTheme.colors.text3,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = SpacingTokens.spaceSm),
        )
        OutlinePillButton(
            text = secondLabel,
            onClick = onSecondary,
        )
    } else {
        GhostPillButton(
            text = secondLabel,
            onClick = onSecondary,
        )
    }
}
