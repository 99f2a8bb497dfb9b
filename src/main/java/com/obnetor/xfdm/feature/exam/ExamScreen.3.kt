/*
 * Connects ExamViewModel's uiState to a second, stateless ExamScreen composable. Each tap is
 * turned into a view model call chosen by the current exam phase. A locally remembered confirm
 * action shows a dialog before submitting or exiting. The file also has a result panel that shows
 * one part's score with exit, retry or review buttons. Two previews build sample attempt snapshots
 * to draw the answering footer, media placeholders, the review grid and a mock human-scoring card.
 */
package com.obnetor.xfdm.feature.exam

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.obnetor.xfdm.core.ui.component.ButtonStyles
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import theme.AppTheme
import theme.ExtendedColors
import theme.SpacingTokens

@Composable
fun ExamScreen(
    practiceId: String,
    onNavigateBack: () -> Unit,
    viewModel: ExamViewModel = hiltViewModel()
) {
    // Because `state` is a delegated property, the callback lambdas below read the latest uiState
    // value when they run, not the value from the composition that created them.
    val state by viewModel.uiState.collectAsState()
    // The dialog choice lives only in this composable, not in the view model, and null means no
    // dialog. It uses remember rather than rememberSaveable, so it is lost when the activity is
    // recreated.
    var confirmAction by remember { mutableStateOf<ExamConfirmAction?>(null) }

    ExamScreen(
        state = state,
        onBack = {
            val answering = state.phase as? ExamUiState.ExamPhase.Answering
            if (answering?.showExitConfirm == true || state.phase is ExamUiState.ExamPhase.Starting) {
                // Back leaves at once in two cases: during Answering when showExitConfirm is
                // already true, or while the phase is still Starting. In every other case it asks
                // for confirmation first.
                onNavigateBack()
            } else {
                // This opens the Exit dialog below. Confirming that dialog only calls
                // viewModel.exitExam(). Unlike onConfirmExit, it does not call onNavigateBack
                // here.
                confirmAction = ExamConfirmAction.Exit
            }
        },
        onRetry = { viewModel.loadExam(practiceId) },
        onPrimaryAction = {
            when (val phase = state.phase) {
                is ExamUiState.ExamPhase.Answering -> {
                    // In any answering stage other than QUESTION, the primary button fills in the
                    // remaining answers for the current question. Only the QUESTION stage asks to
                    // confirm a submit.
                    if (phase.answeringStage != AnsweringStage.QUESTION) {
                        viewModel.selectRemainingAnswersForCurrentQuestion()
                    } else {
                        confirmAction = ExamConfirmAction.Submit
                    }
                }
                is ExamUiState.ExamPhase.Success -> viewModel.exitExam()
                is ExamUiState.ExamPhase.Failed -> viewModel.retrySubmit()
                is ExamUiState.ExamPhase.SubmittedResult -> {
                    // If item scores exist, the primary button opens the wrong-question review. If
                    // the list is empty, the user is sent straight back with no review.
                    if (phase.itemScores.isNotEmpty()) {
                        viewModel.reviewWrongQuestions()
                    } else onNavigateBack()
                }
                else -> Unit
            }
        },
        onSecondaryAction = {
            when (val phase = state.phase) {
                is ExamUiState.ExamPhase.SubmittedResult -> viewModel.exitExam()
                else -> Unit
            }
        },
        onPrevious = viewModel::previousQuestion,
        onNext = {
            val answering = state.phase as? ExamUiState.ExamPhase.Answering
            if (answering?.allQuestionsAnswered() == true) {
                // Once every question is answered, Next opens the submit confirmation instead of
                // moving forward. When the phase is not Answering, the cast gives null, the check
                // fails, and nextQuestion() runs.
                confirmAction = ExamConfirmAction.Submit
            } else {
                viewModel.nextQuestion()
            }
        },
        onAnswer = viewModel::selectAnswer,
        onHumanScore = viewModel::updateHumanScoreInput,
        onCloseExitConfirm = viewModel::closeExitConfirm,
        onConfirmExit = {
            viewModel.exitExam()
            onNavigateBack()
        },
        onLeaveOnIncompleteSubmit = {
            viewModel.leaveAfterIncompleteSubmit()
            onNavigateBack()
        }
    )

    // The dialog is composed only while confirmAction is non-null. Confirm, cancel and dismiss
    // each clear it, so the dialog closes in every case. Confirm clears it before calling the view
    // model.
    confirmAction?.let { action ->
        XfdmConfirmDialog(
            title = action.title,
            body = action.body,
            confirmLabel = action.confirmLabel,
            cancelLabel = action.cancelLabel,
            confirmColor = action.confirmColor,
            icon = action.icon,
            onConfirm = {
                confirmAction = null
                when (action) {
                    // Submit maps to viewModel.submitExam() and Exit maps to viewModel.exitExam().
                    // The action is captured from the let block, so clearing confirmAction first
                    // does not change which branch runs.
                    ExamConfirmAction.Submit -> viewModel.submitExam()
                    ExamConfirmAction.Exit -> viewModel.exitExam()
                }
            },
            onCancel = { confirmAction = null },
            onDismiss = { confirmAction = null }
        )
    }
}

/* ── Message states ─────────────────────────────────────────── */
@Composable
private fun ExamResultPanel(
    result: ProfileExamResult,
    scoringMessage: String?,
    reviewItems: List<ExamReviewItem>?,
    message: String,
    showRetry: Boolean,
    onRetry: () -> Unit,
    onExit: () -> Unit,
    onReview: () -> Unit
) {
    val colors = AppTheme.extendedColors
    val spacing = SpacingTokens.current
    // The pass threshold includes 80. A score of 80 is drawn in the success colour and a score of
    // 79 in the warning colour. The same colour tints both the icon and the score text.
    val passed = result.score >= 80
    val scoreColor = if (passed) colors.success else colors.warning
    Card(
        modifier = Modifier
            .fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = colors.bgRaised),
        border = BorderStroke(Dimens.strokeSubtle, colors.stroke)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(spacing.extraLarge), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Outlined.CheckCircle, null, tint = scoreColor, modifier = Modifier.size(48.dp))
            Spacer(Modifier.height(spacing.small))
            Text("${result.part.displayName} 结果", color = colors.text3, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(spacing.small))
            Text(
                text = "${result.score} 分",
                color = scoreColor,
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(spacing.medium))
            // The text always comes from `message`. scoringMessage is never shown; it only
            // switches the colour to danger whenever it is non-null.
            Text(
                message,
                color = if (scoringMessage == null) colors.text3 else colors.danger,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(spacing.medium))
            XfdmButton(
                text = "退出考试",
                onClick = onExit,
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = AppIcons.IconResources.backIcon()
            )
            // Retry wins over review: the review button appears only when showRetry is false and
            // reviewItems is non-null. A non-null empty list still shows the button, with a count
            // of 0 in the label.
            if (showRetry) {
                Spacer(Modifier.height(spacing.small))
                XfdmButton(text = "重新判分", onClick = onRetry, modifier = Modifier.fillMaxWidth())
            } else if (reviewItems != null) {
                Spacer(Modifier.height(spacing.small))
                XfdmButton(text = "错题回顾 ${reviewItems.size} 题", onClick = onReview, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun LegacyExamRuntimePreview() {
    // Builds three items, q1 to q3, numbered 1 to 3. Index 0 has no image, while indices 1 and 2
    // point to q1.png and q2.png. Only q1 has an answer, so the footer shows a partly answered
    // attempt.
    val answerState = ExamUiState.ExamPhase.AnswerState(
        attempt = PracticeExamAttemptSnapshot(
            part = ProfileExamPart.PART_2,
            items = listOf("q1", "q2", "q3").mapIndexed { index, question ->
                PracticeExamItem(
                    questionId = question,
                    questionNumber = index + 1,
                    body = question,
                    promptImageUrl = null,
                    imageUrl = index.takeIf { it > 0 }?.let { "asset://media/q$it.png" },
                    promptAudioUrl = null,
                    choices = listOf("甲"),
                    correctChoices = listOf("甲"),
                    hint = null
                )
            },
            startedAtMillis = 1_775_000_000_000,
            deadlineAtMillis = 0,
            sessionId = "new_part2_abc123",
            answers = mapOf("q1" to listOf("甲"))
        )
    )

    XfdmThemePreview {
        // Each sample sits side by side in one Row. The footer takes its own width. The other
        // three share the space left by weight, 1 : 1 : 0.8.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(SpacingTokens.current.large),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.current.medium)
        ) {
            AnsweringFooter(
                answerState = answerState,
                onSubmit = {},
                onNext = {},
                onPrevious = {}
            )
            // This is an image placeholder. The shared mediaPreviewShell styling gives it the same
            // frame as the audio and score samples next to it.
            Box(
                modifier = Modifier.weight(1f).mediaPreviewShell(AppTheme.extendedColors),
                contentAlignment = Alignment.Center
            ) {
                PreviewIcons(PreviewImageIcon, null, AppTheme.extendedColors.text4, Modifier.size(28.dp))
            }
            Row(
                modifier = Modifier
                    .weight(1f)
                    .mediaPreviewShell(AppTheme.extendedColors)
                    .padding(SpacingTokens.current.large),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.current.medium)
            ) {
                PreviewIcons(PreviewPlayIcon, null, AppTheme.extendedColors.text2, Modifier.size(24.dp))
                Text("听音频", color = AppTheme.extendedColors.textPrimary)
            }
            Column(
                modifier = Modifier
                    .weight(0.8f)
                    .mediaPreviewShell(AppTheme.extendedColors)
                    .padding(SpacingTokens.current.large),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.current.small),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                MicroStatusMark(Icons.Outlined.CheckCircle, AppTheme.extendedColors.success)
                // The score text is produced by ExamUseCase.formatResultScore for a fixed value of
                // 80, so the preview follows that function's formatting.
                Text("得分：${ExamUseCase.formatResultScore(80)}", fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun Part2HumanScoringPreview() {
    val items = listOf(
        PracticeExamItem(
            questionId = "task-2",
            questionNumber = 3,
            body = "请根据图片写一段 90 到 120 词的分析。",
            promptImageUrl = null,
            imageUrl = "asset://media/task2.png",
            promptAudioUrl = null,
            choices = emptyList(),
            correctChoices = emptyList(),
            hint = null
        )
    )
    // The sample result is a finished Part 2 score set to MAX_PART_2_HUMAN_SCORE. scorePending is
    // false, so the review state is built from a scored result.
    val result = ProfileExamResult(
        part = ProfileExamPart.PART_2,
        score = ExamUseCase.MAX_PART_2_HUMAN_SCORE,
        answers = emptyList(),
        scorePending = false
    )
    val attempt = PracticeExamAttemptSnapshot(
        part = ProfileExamPart.PART_2,
        items = items,
        startedAtMillis = 1_775_000_000_000,
        deadlineAtMillis = 0,
        sessionId = "new_part2_human",
        answers = mapOf("task-2" to listOf("__TEXT__:图中人物正在交流产品方案。"))
    )

    XfdmThemePreview {
        val spacing = SpacingTokens.current
        val colors = AppTheme.extendedColors
        Column(modifier = Modifier.fillMaxWidth().padding(spacing.large), verticalArrangement = Arrangement.spacedBy(spacing.medium)) {
            // The grid's review state comes from ExamReviewUseCase.state applied to the sample
            // attempt and result. inHumanScoring is set to true to show how the grid looks while a
            // teacher scores the attempt.
            ReviewGrid(
                attempt = attempt,
                review = ExamReviewUseCase.state(attempt, result),
                inHumanScoring = true,
                onSelectQuestion = {}
            )
            // humanScoreInput is prefilled with the maximum score as text, so the footer shows a
            // filled-in score entry.
            AnsweringFooter(
                answerState = ExamUiState.ExamPhase.AnswerState(
                    attempt = attempt,
                    humanScoreInput = "${ExamUseCase.MAX_PART_2_HUMAN_SCORE}"
                ),
                onSubmit = {},
                onNext = {},
                onPrevious = {}
            )
            // This is a static mock of the human-scoring card. Its width is capped at 560 dp and
            // it is centred in the column. None of its controls are wired to state.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .align(Alignment.CenterHorizontally)
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .background(colors.bgRaised)
                    .border(Dimens.strokeSubtle, colors.strokeStrong, MaterialTheme.shapes.medium)
                    .padding(spacing.large),
                verticalArrangement = Arrangement.spacedBy(spacing.medium)
            ) {
                Text("人工评分", color = colors.danger, fontWeight = FontWeight.Bold)
                Text("满分 ${ExamUseCase.MAX_PART_2_HUMAN_SCORE}", color = colors.text3)
                StatusNotice("文字/图片内容由考生，请老师根据考生回答，完成人工评分。", colors.danger)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.small)
                        .background(colors.bgRaised)
                        .border(Dimens.strokeSubtle, colors.stroke, MaterialTheme.shapes.small)
                        .padding(horizontal = spacing.medium, vertical = spacing.medium),
                    horizontalArrangement = Arrangement.spacedBy(spacing.medium),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("分数", color = colors.textPrimary, modifier = Modifier.widthIn(min = 28.dp))
                    // The score "60" and the "官方满分 60" label are literal text here. They are
                    // separate from MAX_PART_2_HUMAN_SCORE used above, so changing that constant
                    // does not update them.
                    Text(
                        text = "60",
                        color = colors.textPrimary,
                        modifier = Modifier
                            .widthIn(min = 56.dp)
                            .clip(MaterialTheme.shapes.small)
                            .background(colors.bgSubtle)
                            .border(Dimens.strokeSubtle, colors.strokeStrong, MaterialTheme.shapes.small)
                            .padding(horizontal = spacing.medium, vertical = spacing.small)
                    )
                    Spacer(Modifier.weight(1f))
                    Text("官方满分 60", color = colors.text3)
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing.small)) {
                    // Both buttons take equal width through weight(1f). Their onClick lambdas are
                    // empty, so tapping them has no effect in the preview.
                    XfdmButton("取消", onClick = {}, modifier = Modifier.weight(1f), size = XfdmButtonSize.Medium)
                    XfdmButton("确认", onClick = {}, modifier = Modifier.weight(1f), size = XfdmButtonSize.Medium)
                }
            }
        }
    }
}
