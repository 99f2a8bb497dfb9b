package com.obnetor.xfdm.feature.exam

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart

import examresult.MarkdownBlock
import examstate.ExamUiState
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

/**
 * Stateless answering screen. Every user action goes out through a callback, and the exit dialog
 * is shown only while answerState.showExitConfirm is set.
 */
@Composable
fun AnsweringContent(
    part: ProfileExamPart,
    answerState: ExamUiState.ExamPhase.AnswerState,
    onBack: () -> Unit,
    onAnswer: (Int, Int) -> Unit,
    onPrevious: () -> Unit,
    onSubmit: () -> Unit,
    onNext: () -> Unit,
    onContinue: () -> Unit,
    onExit: () -> Unit
) {
    val palette = AppTheme.palette
    // The inclusive bound means exactly 60 seconds left already counts as urgent.
    val isUrgent = answerState.remainingSeconds <= 60
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ExamTopBar(
            title = getPartLabel(part),
            badge = AppIcons.close,
            onBack = onBack
        ) {
            AnswerLetterRow(
                isUrgent = isUrgent,
                palette = palette,
                answerState = answerState
            )
        }
        Column(
            modifier = Modifier
                .padding(horizontal = SpacingTokens.screenHorizontal)
                .padding(bottom = SpacingTokens.large),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = SpacingTokens.small),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "第 ",
                        color = palette.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // currentIndex is zero-based, so index 0 of 10 questions shows "第 1 / 10 题".
                    Text(
                        text = "${answerState.currentIndex + 1}",
                        color = palette.textPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = " / ${answerState.questionCount} 题",
                        color = palette.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Strips the trailing "考试" only when the label ends with it. Any other label is
                // shown unchanged.
                Text(
                    text = getPartLabel(part).removeSuffix("考试"),
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // SegmentBar takes a 1-based position, matching the counter text above.
            SegmentBar(total = answerState.questionCount, current = answerState.currentIndex + 1)
        }
        // weight(1f) gives the question area whatever height the header and footer leave, so the
        // footer stays pinned and only this column scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = SpacingTokens.screenHorizontal),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The content lambda renders from its own index rather than answerState.currentIndex.
            // That way the outgoing page keeps its own question while the slide runs.
            AnimatedContent(
                targetState = answerState.currentIndex,
                transitionSpec = { buildSlideTransform() },
                label = "exam-question-switch"
            ) { index ->
                QuestionPage(
                    answerState = answerState,
                    palette = palette,
                    onAnswer = onAnswer,
                    index = index
                )
            }
            Spacer(modifier = Modifier.height(SpacingTokens.large))
        }
        FooterColumn {
            AnsweringFooter(
                answerState = answerState,
                palette = palette,
                onPrevious = onPrevious,
                onNext = onNext,
                onSubmit = onSubmit
            )
        }
    }

    // Dismissing the dialog keeps the exam running, same as the cancel button
    XfdmDialog(
        visible = answerState.showExitConfirm,
        title = "确定要退出考试吗？",
        description = "退出后本次作答将立即作废，需重新整个该次考试。已答内容不会保存。",
        confirmText = "退出并作废",
        onConfirm = onExit,
        cancelText = "继续答题",
        onDismissRequest = onContinue,
        onCancel = onContinue,
        icon = AppIcons.warning,
        tone = XfdmDialogTone.Danger,
    )
}

/**
 * Three layouts: passed with canRetry shows two buttons, passed without canRetry shows one, and
 * failed shows a disabled cooldown button.
 */
@Composable
fun ColumnScope.ScoredResultFooter(
    result: MarkdownBlock.ExamResult,
    canRetry: Boolean,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    if (result.isPassed) {
        // With canRetry both actions are offered. Without it only onSecondary can be reached.
        if (canRetry) {
            XfdmButton(
                text = "\u7ee7\u7eed\u7efc\u5408\u8003\u8bd5",
                onClick = onPrimary,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                style = ButtonDefaults2.Primary,
                trailingIcon = AppIcons.arrowForward
            )
            XfdmButton(
                text = "\u7a0d\u540e\u518d\u8bf4",
                onClick = onSecondary,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                style = ButtonDefaults2.Neutral
            )
        } else {
            XfdmButton(
                text = "\u5f00\u59cb\u63a2\u7d22\u793e\u533a",
                onClick = onSecondary,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                style = ButtonDefaults2.Primary
            )
        }
    } else {
        // Remaining cooldown, restarted whenever the result's cooldown changes
        val seconds = remember(result.cooldownSeconds) { mutableIntStateOf(result.cooldownSeconds) }
        // Each tick overwrites the displayed seconds. This footer never re-enables the button when
        // the count ends.
        LaunchedEffectCountdown(
            totalSeconds = result.cooldownSeconds,
            onTick = { seconds.intValue = it }
        )
        // The button has no click handler and is disabled, so it only displays the remaining time.
        XfdmButton(
            text = "${formatTime(seconds.intValue)} 后可重考",
            onClick = null,
            enabled = false,
            modifier = Modifier.fillMaxWidth(),
            size = XfdmButtonSize.Large,
            style = ButtonDefaults2.Primary,
            leadingIcon = AppIcons.timer
        )
        // The message is fixed by canRetry (2 or 10 minutes), not computed from cooldownSeconds,
        // so the two can disagree.
        Text(
            text = if (canRetry) "礼仪考试失败进入 2 分钟冷却，冷却结束后可重新作答" else "综合考试失败进入 10 分钟冷却",
            modifier = Modifier.fillMaxWidth(),
            color = AppTheme.palette.textSecondary,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center
        )
    }
}
