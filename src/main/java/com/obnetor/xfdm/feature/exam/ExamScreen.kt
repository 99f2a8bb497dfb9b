/*
 * Renders each phase of a profile exam as Compose UI: a captcha prompt, loading notices, the timed
 * question pager, and the result, cooldown, lock and error screens. ExamScreen reads state.phase
 * and picks one content composable for it. All exam data arrives through ExamUiState and every
 * user action leaves through callbacks, so these composables keep only scroll positions, local
 * countdowns and animation state. Result content branches on the AttemptResult subtype, and
 * countdown screens tick locally through LaunchedEffectCountdown. ExamTopBar, FooterColumn,
 * ExamTag and the code-to-message functions are shared across the phases.
 */
package com.obnetor.xfdm.feature.exam

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.profile.ProfileExamQuestion
import app.timeformat.TimeFormatter
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.ButtonStyles
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.domain.model.profile.ProfileExamQuestionType
import icons.AppIcons
import icons.IconResources
import kotlinx.coroutines.delay
import theme.AppShapes
import theme.AppShapes2
import theme.AppTheme
import theme.ExtendedColors
import theme.MotionTokens
import theme.SpacingTokens

/**
 * Top-level switch for the exam. It fills the screen with the background color and shows exactly
 * one content block chosen by state.phase. Callbacks are renamed on the way down: onClose becomes
 * the result screen's retry and close action, and onContinueToComprehensive becomes its back
 * action. Anyone changing a callback must follow it into ResultContent, ScoredResult and
 * CooldownResult to see which button fires it.
 */
@Composable
internal fun ExamScreen(
    state: ExamUiState,
    onClose: () -> Unit,
    onRetryCaptcha: () -> Unit,
    onToggleOption: (questionId: Long, option: String) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSubmit: () -> Unit,
    onRequestExit: () -> Unit,
    onDismissExit: () -> Unit,
    onConfirmExit: () -> Unit,
    onContinueToComprehensive: () -> Unit,
    onBeginAfterCooldown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Binding phase with val smart-casts it, so the Captcha, Answering and Result branches can
        // read their own fields. Starting and Submitting carry no data and are matched directly.
        when (val phase = state.phase) {
            is ExamUiState.ExamPhase.Captcha -> CaptchaContent(state.part, phase.error, onClose, onRetryCaptcha)
            // LoadingContent passes neither an icon nor a back action to the top bar, so while the
            // exam is starting this view offers no on-screen way out.
            ExamUiState.ExamPhase.Starting -> LoadingContent(getPartLabel(state.part), "正在准备考试…")
            is ExamUiState.ExamPhase.Answering -> AnsweringContent(
                part = state.part,
                answerState = phase,
                onBack = onRequestExit,
                onAnswer = onToggleOption,
                onPrevious = onPrevious,
                onSubmit = onSubmit,
                onNext = onNext,
                onContinue = onDismissExit,
                onExit = onConfirmExit,
            )
            // Submitting uses a fixed title rather than the part label, because the scored result
            // that follows covers either part.
            ExamUiState.ExamPhase.Submitting -> LoadingContent("考试结果", "正在评分…")
            is ExamUiState.ExamPhase.Result -> ResultContent(
                result = phase.outcome,
                onRetry = onClose,
                onBack = onContinueToComprehensive,
                onClose = onBeginAfterCooldown,
            )
        }
    }
}

/**
 * Small pill label used for question types, counts and notices. A null color falls back to the
 * theme: text to the extended tagText color and background to surfaceVariant. Callers pass colors
 * only to override them, as WrongReviewList and BoundaryResult do.
 */
@Composable
fun ExamTag(
    text: String,
    modifier: Modifier = Modifier,
    backgroundColor: Color? = null,
    textColor: Color? = null,
) {
    val ext = AppTheme.extendedColors
    // Clip comes before background so the fill takes the tag shape, and padding comes last so it
    // sits inside the colored area.
    Text(
        text = text,
        style = MaterialTheme.typography.labelMedium,
        color = textColor ?: ext.tagText,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier
            .clip(AppShapes.tag)
            .background(backgroundColor ?: MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = SpacingTokens.tagHorizontal, vertical = SpacingTokens.tagVertical),
    )
}

/**
 * Builds the answering page from top to bottom: a top bar with the remaining-time chip, a question
 * counter and progress bar, a scrollable animated question, and the navigation footer, with the
 * exit dialog layered on top. It only reads answerState and forwards clicks. The question index,
 * the answers and the timer all change elsewhere and arrive here as a new answerState.
 */
@Composable
internal fun AnsweringContent(
    part: ProfileExamPart,
    answerState: ExamUiState.ExamPhase.Answering,
    onBack: () -> Unit,
    onAnswer: (Long, String) -> Unit,
    onPrevious: () -> Unit,
    onSubmit: () -> Unit,
    onNext: () -> Unit,
    onContinue: () -> Unit,
    onExit: () -> Unit
) {
    val palette = AppTheme.palette
    // The chip turns to the danger color once one minute or less remains: 61 seconds stays normal,
    // while 60 turns red. This flag is used only for coloring.
    val isUrgent = answerState.remainingSeconds <= 60
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The close icon calls onBack and does not end the exam by itself. The confirmation dialog
        // below appears only when answerState.showExitConfirm is true.
        ExamTopBar(
            title = getPartLabel(part),
            iconRes = AppIcons.close,
            onBack = onBack
        ) {
            // The time chip goes into the top bar's actions slot, so it sits in the right-hand
            // box. Its selected flag is the urgency check above, not a selection state.
            AnswerLetterRow(
                selected = isUrgent,
                palette = palette,
                answering = answerState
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
                    // The counter is split into three Text calls so that only the current number
                    // is bold and in primary text color. currentIndex is zero-based, so index 0
                    // shows as question 1.
                    Text(
                        text = "第 ",
                        color = palette.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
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
                // Shows the part label with its trailing 考试 removed, so 礼仪考试 becomes 礼仪.
                // removeSuffix leaves the text unchanged if that suffix is absent.
                Text(
                    text = getPartLabel(part).removeSuffix("考试"),
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // current is one-based, so the segment for the question on screen is already filled.
            // With 10 questions and currentIndex 2, three segments are filled.
            SegmentBar(total = answerState.questionCount, current = answerState.currentIndex + 1)
        }
        // This column takes the remaining height through weight(1f) and scrolls, so a long
        // question scrolls while the header and footer stay fixed. rememberScrollState is not
        // keyed to the question, so the scroll offset is not reset when the page changes.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = SpacingTokens.screenHorizontal),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Keyed on currentIndex, so changing the index animates a page swap, while answer
            // changes on the same question only recompose the page. The lambda receives the index
            // of each page being drawn, which lets the outgoing page keep showing its own question
            // during the transition.
            AnimatedContent(
                targetState = answerState.currentIndex,
                transitionSpec = { questionPageTransition() },
                label = "exam-question-switch"
            ) { index ->
                QuestionPage(
                    answering = answerState,
                    palette = palette,
                    pageIndex = index,
                    onOptionClick = onAnswer
                )
            }
            Spacer(modifier = Modifier.height(SpacingTokens.large))
        }
        // The footer sits outside the scrolling column, so the navigation buttons stay visible
        // whatever the length of the question.
        FooterColumn {
            AnsweringFooter(
                answerState = answerState,
                colors = palette,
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
        text = "退出后本次作答将立即作废，需重新整个该次考试。已答内容不会保存。",
        confirmText = "退出并作废",
        onConfirm = onExit,
        dismissText = "继续答题",
        onDismissRequest = onContinue,
        onDismiss = onContinue,
        iconRes = AppIcons.warning,
        tone = XfdmDialogTone.Danger,
    )
}

/**
 * Footer buttons for a scored attempt. ScoredResult passes canRetry as true only for the etiquette
 * part, so the flag chooses between etiquette and comprehensive variants. A passed etiquette exam
 * gets a primary action calling onPrimary plus a neutral one calling onSecondary. A passed
 * comprehensive exam gets a single primary-styled button calling onSecondary. A failed attempt of
 * either part gets a disabled countdown button and an explanatory line.
 */
@Composable
internal fun ColumnScope.ScoredResultFooter(
    result: AttemptResult.Scored,
    canRetry: Boolean,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    if (result.passed) {
        if (canRetry) {
            XfdmButton(
                text = "\u7ee7\u7eed\u7efc\u5408\u8003\u8bd5",
                onClick = onPrimary,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = ButtonDefaults2.Primary,
                trailingIconRes = AppIcons.arrowForward
            )
            XfdmButton(
                text = "\u7a0d\u540e\u518d\u8bf4",
                onClick = onSecondary,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = ButtonDefaults2.Neutral
            )
        } else {
            XfdmButton(
                text = "\u5f00\u59cb\u63a2\u7d22\u793e\u533a",
                onClick = onSecondary,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = ButtonDefaults2.Primary
            )
        }
    } else {
        // Remaining cooldown, restarted whenever the result's cooldown changes
        val seconds = remember(result.cooldownSeconds) { mutableIntStateOf(result.cooldownSeconds) }
        // Each tick writes the remaining seconds into the remembered state, so the button label
        // changes once per second. For cooldownSeconds 120 it shows 02:00, then 01:59, and so on
        // down to 00:00. The button is disabled whatever the count, including at 00:00.
        LaunchedEffectCountdown(
            initial = result.cooldownSeconds,
            onTick = { seconds.intValue = it }
        )
        XfdmButton(
            text = "${formatTime(seconds.intValue)} 后可重考",
            onClick = null,
            enabled = false,
            modifier = Modifier.fillMaxWidth(),
            size = XfdmButtonSize.Large,
            colors = ButtonDefaults2.Primary,
            iconRes = AppIcons.timer
        )
        // The two cooldown lengths exist only in these strings. The countdown itself comes from
        // result.cooldownSeconds, and canRetry again just marks the etiquette part.
        Text(
            text = if (canRetry) "礼仪考试失败进入 2 分钟冷却，冷却结束后可重新作答" else "综合考试失败进入 10 分钟冷却",
            modifier = Modifier.fillMaxWidth(),
            color = AppTheme.palette.textSecondary,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center
        )
    }
}

/* Footer of the answering content: previous / next-or-submit buttons and the submit note. */
@Composable
private fun AnsweringFooter(
    answerState: ExamUiState.ExamPhase.Answering,
    colors: ExtendedColors,
    onPrevious: () -> Unit,
    onSubmit: () -> Unit,
    onNext: () -> Unit
) {
    // AnsweringFooter runs inside FooterColumn's content, so this Row and the note after it are
    // siblings in that column. The submit note therefore appears below the buttons, and only on
    // the last question.
    Row(
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // On the first question the previous button is drawn disabled with a null action instead
        // of being removed. This keeps the footer layout the same on every page.
        if (answerState.currentIndex == 0) {
            XfdmButton(
                "上一题",
                onClick = null,
                size = XfdmButtonSize.Large,
                colors = ButtonStyles.secondary(),
                enabled = false
            )
        } else {
            XfdmButton(
                "上一题",
                onClick = onPrevious,
                size = XfdmButtonSize.Large,
                colors = ButtonStyles.secondary()
            )
        }
        // On the last question the primary slot becomes submit, enabled only when
        // allQuestionsAnswered is true. On other questions it is next, enabled only when the
        // current question has an answer, so this button cannot move past an unanswered question.
        // Both variants use weight(1f) to fill the width the previous button leaves.
        if (answerState.isLastQuestion) {
            XfdmButton(
                "提交答卷",
                onClick = onSubmit,
                modifier = Modifier.weight(1f),
                size = XfdmButtonSize.Large,
                colors = ButtonStyles.primary(),
                enabled = answerState.allQuestionsAnswered,
                iconRes = IconResources.submitIcon()
            )
        } else {
            XfdmButton(
                "下一题",
                onClick = onNext,
                modifier = Modifier.weight(1f),
                size = XfdmButtonSize.Large,
                colors = ButtonStyles.primary(),
                enabled = answerState.hasCurrentAnswers
            )
        }
    }
    if (answerState.isLastQuestion) {
        Text(
            "点击提交答卷将会立即结束答题并请求得分",
            modifier = Modifier.fillMaxWidth(),
            color = colors.text3,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Lists the questions answered wrongly. Each card shows the question number and body, the correct
 * options joined with 、 (so [A, C] becomes A、C), and an optional hint. The header tag shows the
 * item count. An empty list still draws the header with a 0 count; ScoredResult checks isNotEmpty
 * before calling this.
 */
@Composable
fun WrongReviewList(items: List<WrongReview>) {
    val colors = AppTheme.extendedColors
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(vertical = SpacingTokens.small),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.extraSmall),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "错题回顾",
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            ExamTag("${items.size} 题")
        }
        Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.small)) {
            items.forEach { item ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.medium)
                        .border(0.7.dp, colors.stroke, MaterialTheme.shapes.medium)
                        .padding(SpacingTokens.medium)
                ) {
                    Text(
                        "Q${item.questionNumber} · ${item.body}",
                        color = colors.text2,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(SpacingTokens.small))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "正确答案",
                            color = colors.text3,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The correct-answer tag overrides both colors with accentSubtle and
                        // primary, while the count tag in the header keeps the defaults.
                        ExamTag(
                            item.correctAnswer.joinToString("、"),
                            backgroundColor = colors.accentSubtle,
                            textColor = MaterialTheme.colorScheme.primary
                        )
                    }
                    val hint = item.hint
                    // The null-or-blank check controls both the hint line and its spacer, so an
                    // empty or whitespace hint leaves no gap.
                    if (!hint.isNullOrBlank()) {
                        Spacer(Modifier.height(SpacingTokens.small))
                        Text(
                            "提示：${item.hint}",
                            color = colors.text3,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one question: its type tag, body, optional contributor line and options. pageIndex must be
 * a valid index into answering.questions, because the list lookup throws otherwise. Selection is
 * read from the answers map by question id, so saved choices show again when the user returns to a
 * question. Judge questions use JudgeOptions, Multi questions get bordered badges, and Single and
 * Unknown questions share the plain OptionRow style.
 */
@Composable
private fun QuestionPage(
    answering: ExamUiState.ExamPhase.Answering,
    palette: ExtendedColors,
    pageIndex: Int,
    onOptionClick: (Long, String) -> Unit
) {
    val question = answering.questions[pageIndex]
    // Options already chosen for this question; none when it has not been answered yet.
    val selectedIds = answering.answers[question.id] ?: emptySet()
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        ExamTag(text = questionTypeLabel(question.type), modifier = Modifier)
        Spacer(modifier = Modifier.height(SpacingTokens.headerSpacing()))
        Text(
            text = question.body,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = palette.textPrimary,
        )
        // The contributor line appears only when the question has contributor data. Even then, the
        // avatar URL may be null.
        question.contributor?.let {
            ContributorSignatureRow(
                nickname = it.displayName,
                avatar = it.avatarUrl
            )
        }
        Spacer(modifier = Modifier.height(SpacingTokens.sectionSpacing()))
        if (question.type == ProfileExamQuestionType.Judge) {
            JudgeOptions(question, selectedIds, onOptionClick)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing())) {
                question.options.forEach { option ->
                    val isMulti = question.type == ProfileExamQuestionType.Multi
                    // Each click sends the question id and option id up. Whether that adds,
                    // removes or replaces a selection is decided by the onToggleOption handler,
                    // not here, so any one-choice rule for Single questions belongs in that
                    // handler.
                    OptionRow(
                        label = option.id,
                        description = option.text,
                        selected = option.id in selectedIds,
                        bordered = isMulti,
                        onClick = { onOptionClick(question.id, option.id) },
                    )
                }
            }
        }
    }
}

/**
 * Progress bar made of total equal-width segments. Segments with an index below current use the
 * brand gradient and the rest use the stroke color. For total 10 and current 3, segments 0, 1 and
 * 2 are filled. A total of 0 gives an empty row, and a current above total fills every segment.
 */
@Composable
private fun SegmentBar(total: Int, current: Int) {
    val palette = AppTheme.extendedColors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gapSmall()),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(total) { index ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(4.dp)
                    .clip(MaterialTheme.shapes.extraSmall)
                    .then(
                        if (index < current) Modifier.background(Brush.linearGradient(palette.brandGradient))
                        else Modifier.background(palette.stroke)
                    )
            )
        }
    }
}

/**
 * Remaining-time chip for the top bar. selected switches the background, icon and text to the
 * danger color, and AnsweringContent passes its one-minute urgency flag for it. The time text goes
 * through formatTime, so negative seconds show as 00:00.
 */
@Composable
private fun AnswerLetterRow(
    selected: Boolean,
    palette: ExtendedColors,
    answering: ExamUiState.ExamPhase.Answering
) {
    Row(
        modifier = Modifier
            .clip(AppShapes2.small())
            .background(
                if (selected) palette.danger.copy(alpha = 0.13f) else palette.brandSubtle
            )
            .padding(
                horizontal = SpacingTokens.itemSpacing(),
                vertical = SpacingTokens.verticalPadding(),
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gapSmall()),
    ) {
        Icon(
            painter = painterResource(AppIcons.answerMarker()),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = if (selected) palette.danger else MaterialTheme.colorScheme.primary,
        )
        Text(
            text = formatTime(answering.remainingSeconds),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = if (selected) palette.danger else MaterialTheme.colorScheme.primary,
        )
    }
}

// Moving to a later page slides in from the right, moving back slides in from the left.
private fun AnimatedContentTransitionScope<Int>.questionPageTransition(): ContentTransform {
    // Comparing the target index with the initial one picks the direction. With a page 700 px
    // wide, a forward move brings the new page in from 100 px to the right (it / 7) over 220 ms,
    // while the old page leaves 100 px to the left over 150 ms; both also fade. Going back mirrors
    // the offsets.
    val forward = targetState >= initialState
    // The exit runs shorter than the enter, so the outgoing page has faded before the incoming one
    // settles.
    return (slideInHorizontally(tween(durationMillis = 220, easing = MotionTokens.standardEasing())) {
        if (forward) it / 7 else -it / 7
    } + fadeIn(tween(durationMillis = 220, easing = MotionTokens.standardEasing()))) togetherWith
        (slideOutHorizontally(tween(durationMillis = 150, easing = MotionTokens.standardEasing())) {
            if (forward) -it / 7 else it / 7
        } + fadeOut(tween(durationMillis = 150, easing = MotionTokens.standardEasing())))
}

/**
 * Verification screen shown before the exam, with two states chosen by captchaError. When it is
 * null, the screen shows the prompt and instructions. When it is set, it shows a failure title, a
 * message mapped from the error code, the raw code, and a retry button that calls onRetry. The
 * idle state has no retry button, only the top-bar back action.
 */
@Composable
internal fun CaptchaContent(
    part: ProfileExamPart,
    captchaError: CaptchaError?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
) {
    val palette = AppTheme.palette()
    // The icon tint and the badge background follow the same null check. Idle uses primary and
    // brandSubtle; failure uses danger and a 12 percent danger tint.
    val iconTint = if (captchaError == null) {
        MaterialTheme.colorScheme.primary
    } else {
        palette.danger
    }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ExamTopBar(getPartLabel(part), AppIcons.topBarIcon(), onBack)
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
                // captchaErrorMessage falls back to a generic misalignment-or-expiry message for
                // any code it does not list, and the raw code line below keeps the exact value
                // visible.
                Text(if (captchaError == null) "拖动滑块，把拼图补全到缺口位置\n由 极验 GeeTest 提供验证服务" else captchaErrorMessage(captchaError.code), color = palette.text2, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                if (captchaError != null) {
                    Spacer(Modifier.height(SpacingTokens.tiny()))
                    Text("code: ${captchaError.code}", color = palette.text3, style = MaterialTheme.typography.labelSmall)
                }
                if (captchaError != null) {
                    Spacer(Modifier.height(SpacingTokens.medium()))
                    XfdmButton(
                        "重新验证",
                        onRetry,
                        colors = ButtonStyles.primary(),
                        size = XfdmButtonSize.Large,
                        modifier = Modifier.fillMaxWidth(),
                        iconRes = AppIcons.retryIcon(),
                    )
                }
            }
        }
    }
}

/**
 * Formats seconds as two-digit minutes and seconds: 125 gives 02:05 and 59 gives 00:59. Negative
 * input is clamped to 0, which gives 00:00. Minutes are not folded into hours, so 3600 gives 60:00
 * and 6000 gives 100:00. String.format uses the default locale.
 */
internal fun formatTime(seconds: Int): String {
    val safe = seconds.coerceAtLeast(0)
    return "%02d:%02d".format(safe / 60, safe % 60)
}

/**
 * Maps each question type to the tag text shown on QuestionPage. Unknown gets a generic choice
 * label so unrecognized types still render. The when has no else branch, so every new type needs a
 * branch here before the code compiles.
 */
internal fun questionTypeLabel(type: ProfileExamQuestionType): String = when (type) {
    ProfileExamQuestionType.Single -> "单选题"
    ProfileExamQuestionType.Multi -> "多选题 · 可多选"
    ProfileExamQuestionType.Judge -> "判断题"
    ProfileExamQuestionType.Unknown -> "选择题"
}

/**
 * Attribution line under a question body: an avatar slot and the contributor's nickname. It emits
 * a Spacer before its Row, so the gap appears above it inside a vertical container such as
 * QuestionPage's column. With a non-null avatar it shows XfdmCoverImage and passes the contributor
 * icon as that call's trailing lambda. With a null avatar it shows only the icon.
 */
@Composable
fun ContributorSignatureRow(
    nickname: String,
    avatar: String?,
) {
    val palette = AppTheme.palette()
    Spacer(Modifier.height(SpacingTokens.small()))
    Row(horizontalArrangement = Arrangement.spacedBy(SpacingTokens.tiny()), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(SpacingTokens.medium())
                .clip(AppShapes2.rounded())
                .background(palette.brandSubtle),
            contentAlignment = Alignment.Center,
        ) {
            if (avatar != null) {
                XfdmCoverImage(
                    nickname,
                    avatar,
                    Modifier.size(SpacingTokens.medium()),
                    "",
                ) {
                    Icon(painterResource(AppIcons.contributorIcon()), null, Modifier.size(14.dp), MaterialTheme.colorScheme.primary)
                }
            } else {
                Icon(painterResource(AppIcons.contributorIcon()), null, Modifier.size(14.dp), MaterialTheme.colorScheme.primary)
            }
        }
        Text("贡献者：$nickname", color = palette.text3, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Display name for each exam part, used for top-bar titles, the counter line and the locked
 * notice. The when has no else branch, so any new part needs its own branch here.
 */
private fun getPartLabel(part: ProfileExamPart): String {
    return when (part) {
        ProfileExamPart.Etiquette -> "礼仪考试"
        ProfileExamPart.Comprehensive -> "综合考试"
    }
}

/**
 * Cooldown screen for a Blocked result whose code is in_cooldown. It counts down locally from
 * initialCountdown. When the count reaches 0 it switches the badge, the labels and the primary
 * button to a ready state whose button calls onStart. An initialCountdown of 0, which
 * ResultContent passes when retryAfterSeconds is null, shows the ready state at once.
 */
@Composable
private fun ColumnScope.CooldownResult(
    initialCountdown: Int,
    onStart: () -> Unit,
    onBack: () -> Unit,
) {
    // remember is keyed on initialCountdown, so a new value resets the display.
    // LaunchedEffectCountdown is keyed the same way, so its old loop is cancelled and a fresh one
    // starts.
    var countdown by remember(initialCountdown) { mutableIntStateOf(initialCountdown) }
    LaunchedEffectCountdown(initialCountdown) { countdown = it }
    // canStart is derived on every recomposition rather than stored, so it becomes true on the
    // tick that sets the count to 0.
    val canStart = countdown <= 0

    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(horizontal = SpacingTokens.spacingLg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(158.dp)
                .clip(AppShapes2.cardShape)
                .background(
                    if (canStart) {
                        AppTheme.extendedColors.brandSubtle
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = if (canStart) "可重考" else "冷却中",
                    color = if (canStart) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        AppTheme.extendedColors.text3
                    },
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = formatTime(countdown),
                    color = AppTheme.extendedColors.textPrimary,
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = if (canStart) "现在可以开始" else "后可重考",
                    color = AppTheme.extendedColors.text3,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Spacer(Modifier.height(SpacingTokens.spacingLg))
        Text(
            text = "考试未通过",
            color = AppTheme.extendedColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(SpacingTokens.spacingMd))
        Text(
            text = "请利用这段时间回顾社区规范，稍后再来挑战",
            color = AppTheme.extendedColors.text2,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
    // The footer follows the weighted column in the same ColumnScope, so it is pushed to the
    // bottom of the screen.
    FooterColumn {
        if (canStart) {
            XfdmButton(
                text = "开始考试",
                onClick = onStart,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = ButtonDefaults2.primary(),
            )
        } else {
            // Disabled while the cooldown is still running
            XfdmButton(
                "${formatTime(countdown)} 后可重考",
                onClick = {},
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = ButtonDefaults2.primary(),
                enabled = false,
                iconRes = AppIcons.retryIcon(),
            )
        }
        // The back button is enabled throughout, so the user can leave during the cooldown. It
        // calls onBack, which ResultContent wires to its own onRetry.
        XfdmButton(
            text = "返回",
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
            size = XfdmButtonSize.Large,
            colors = ButtonDefaults2.neutral(),
        )
    }
}

// Exam screen building blocks: the top bar with an optional back icon, a title and optional
// trailing actions, and the footer column that hosts content.

@Composable
fun ExamTopBar(
    title: String,
    iconRes: Int?,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    actions: (@Composable () -> Unit)? = null,
) {
    // The leading slot is exactly 40 dp and the trailing slot is at least 40 dp, so the weighted
    // title stays centered as long as the actions fit in 40 dp. Wider actions grow the trailing
    // box and push the title to the left.
    val colors = AppTheme.extendedColors
    val spacing = SpacingTokens

    // The top drawing insets (safeDrawing) are applied before the fixed 54 dp height. The 54 dp
    // bar therefore sits below the status area, and the whole row is taller by the inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
            .height(54.dp)
            .padding(horizontal = spacing.medium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading box stays even when it is empty, so the title does not shift between screens
        // with and without a back icon.
        Box(
            modifier = Modifier.size(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The back icon is shown only when both an icon and a back action are given.
            if (iconRes != null && onBack != null) {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = "返回",
                    modifier = Modifier
                        .size(40.dp)
                        .clip(AppShapes2.circle)
                        .debouncedClickable(onClick = onBack)
                        .padding(spacing.small),
                    tint = colors.textPrimary,
                )
            }
        }
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = spacing.tiny),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = colors.textPrimary,
            textAlign = TextAlign.Center,
        )
        // With actions null, the box still reserves its 40 dp minimum, which keeps the title
        // balanced.
        Box(
            modifier = Modifier.defaultMinSize(minWidth = 40.dp, minHeight = 40.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            actions?.invoke()
        }
    }
}

/**
 * Bottom action area shared by the answering and result screens. It spans the full width, is
 * padded by the bottom drawing inset so the buttons clear the navigation area, and spaces its
 * children by the small token. It takes no weight, so callers place it after a weighted column to
 * keep it at the bottom.
 */
@Composable
fun FooterColumn(content: @Composable ColumnScope.() -> Unit) {
    val spacing = SpacingTokens
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
            .padding(horizontal = spacing.large)
            .padding(top = spacing.medium, bottom = spacing.small),
        verticalArrangement = Arrangement.spacedBy(spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * Notice row with an icon and text. isCorrect picks the positive look (brandSubtle background,
 * brand stroke, success icon, primary tint) or the neutral one (surfaceVariant, plain stroke,
 * error icon, text3 tint). A non-null subtitle adds a bold line above the text.
 */
@Composable
private fun InfoBanner(
    text: String,
    isCorrect: Boolean,
    subtitle: String? = null
) {
    val palette = AppTheme.extendedColors
    val bgColor = if (isCorrect) palette.brandSubtle else MaterialTheme.colorScheme.surfaceVariant
    val accentColor = if (isCorrect) MaterialTheme.colorScheme.primary else palette.text3
    val shape = MaterialTheme.shapes.medium
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bgColor)
            .border(0.7.dp, if (isCorrect) palette.strokeBrand else palette.stroke, shape)
            .padding(horizontal = SpacingTokens.inset(), vertical = SpacingTokens.inset()),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap()),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            painter = painterResource(if (isCorrect) AppIcons.successIcon() else AppIcons.errorIcon()),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = accentColor
        )
        Column {
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = palette.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(SpacingTokens.spacer()))
            }
            Text(
                text,
                color = palette.textSub,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Layout for Judge questions: one full-width row per option, with a round badge showing the option
 * id and the option text beside it. Container and border colors animate over 150 ms when the
 * selection changes. Clicks forward the question and option ids just as OptionRow does, so the
 * selection rules stay with the handler.
 */
@Composable
private fun JudgeOptions(
    question: ProfileExamQuestion,
    selected: Set<String>,
    onSelect: (Long, String) -> Unit
) {
    val palette = AppTheme.extendedColors
    Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.inset())) {
        question.options.forEach { option ->
            val isSelected = option.id in selected
            // animateColorAsState is called inside forEach without a key, so each animation state
            // is tied to the option's position in the list.
            val containerColor by animateColorAsState(
                targetValue = if (isSelected) palette.brandSubtle else MaterialTheme.colorScheme.surface,
                animationSpec = tween(durationMillis = 150, easing = MotionTokens.standard()),
                label = "judge-container-color"
            )
            val borderColor by animateColorAsState(
                targetValue = if (isSelected) MaterialTheme.colorScheme.primary else palette.stroke,
                animationSpec = tween(durationMillis = 150, easing = MotionTokens.standard()),
                label = "judge-border-color"
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .background(containerColor)
                    .border(1.4.dp, borderColor, MaterialTheme.shapes.medium)
                    .debouncedClickable { onSelect(question.id, option.id) }
                    .padding(horizontal = SpacingTokens.inset(), vertical = SpacingTokens.inset()),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.inset()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(AppShapes.circle())
                        .then(
                            if (isSelected) {
                                Modifier.background(Brush.linearGradient(palette.brandGradient))
                            } else {
                                Modifier.background(MaterialTheme.colorScheme.surfaceVariant)
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        option.id,
                        color = if (isSelected) palette.textOnBrand else palette.text2,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold
                    )
                }
                Text(
                    option.text,
                    modifier = Modifier.weight(1f),
                    color = palette.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

// 每秒递减一次并回调剩余秒数，直到归零
@Composable
fun LaunchedEffectCountdown(initial: Int, onTick: (Int) -> Unit) {
    // Keyed on initial, so a new value cancels the running loop and starts over, and leaving
    // composition also cancels it. Each pass waits one second before decrementing and reporting,
    // so initial 3 reports 2, 1 and 0 at one, two and three seconds. The starting value is never
    // reported, which is why callers seed their state with it. An initial of 0 or less reports
    // nothing.
    LaunchedEffect(initial) {
        var s = initial
        while (s > 0) { delay(1000); s--; onTick(s) }
    }
}

// 加载状态：顶栏 + 居中显示的消息，不展示任何题目相关内容
@Composable
private fun LoadingContent(title: String, message: String) {
    val theme = AppTheme.colors
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Passing null for both the icon and the back action leaves the leading slot empty, so the
        // loading view has no on-screen back control.
        ExamTopBar(title = title, iconRes = null, onBack = null)
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            Text(message, style = MaterialTheme.typography.bodyMedium, color = theme.text3)
        }
    }
}

/**
 * Notice for a Locked result. It builds the body from the part label, an optional reason and the
 * unlock time, then hands everything to BoundaryResult in error style. A null or blank reason
 * drops the cause clause, so the body starts directly with the revoked-qualification sentence.
 */
@Composable
private fun LockedResult(scope: ColumnScope, locked: AttemptResult.Locked, onBack: () -> Unit) {
    val partLabel = getPartLabel(locked.part)
    // 格式化解锁时间，无法格式化时显示占位文案
    val lockedUntilText = TimeFormatter.formatMonthDayTimeString(locked.lockedUntil) ?: "解锁时间未知"
    val reason = locked.reason?.takeIf { it.isNotBlank() }
    val title = "${partLabel}资格已暂停"
    // For example, the Etiquette part with the reason 刷屏 gives a body that starts
    // 因「刷屏」，你的礼仪考试资格已被撤销， followed by the unlock time and the sentence about restoring
    // permissions.
    val body = buildString {
        if (reason != null) append("因「$reason」，")
        append("你的${partLabel}资格已被撤销，$lockedUntilText 后可重新答题。")
        append("通过后恢复对应权限。")
    }
    BoundaryResult(
        scope = scope,
        isError = true,
        title = title,
        body = body,
        tag = "解锁后仍需重新通过考试，才能恢复发言权限",
        buttonText = "返回",
        onClick = onBack,
    )
}

/**
 * Selectable option row used for Single, Multi and Unknown questions. Container and border colors
 * animate over 150 ms between the selected and plain looks. The leading badge shows the label when
 * unselected and a check icon when selected, so the label is hidden while the option is chosen.
 * bordered picks a small-shape badge with a 1.8 dp outline, used for Multi, instead of the
 * AppShapes2 rounded badge without an outline.
 */
@Composable
fun OptionRow(
    label: String,
    description: String,
    selected: Boolean,
    bordered: Boolean,
    onClick: () -> Unit
) {
    val extendedColors = AppTheme.extendedColors
    val containerColor by animateColorAsState(
        targetValue = if (selected) extendedColors.brandSubtle else MaterialTheme.colorScheme.surface,
        label = "option-container-color",
        animationSpec = tween(durationMillis = 150, easing = MotionTokens.easing())
    )
    val borderColor by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primary else extendedColors.stroke,
        label = "option-border-color",
        animationSpec = tween(durationMillis = 150, easing = MotionTokens.easing())
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(containerColor)
            .border(
                width = 1.4.dp,
                color = borderColor,
                shape = MaterialTheme.shapes.medium
            )
            .debouncedClickable(onClick = onClick)
            .padding(SpacingTokens.contentPadding()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.contentPadding())
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(if (bordered) MaterialTheme.shapes.small else AppShapes2.rounded())
                .then(
                    // A selected option gets the brand gradient; otherwise a plain badge, outlined when bordered.
                    if (selected) {
                        Modifier.background(Brush.linearGradient(extendedColors.brandGradient))
                    } else {
                        Modifier
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .border(
                                width = if (bordered) 1.8.dp else 0.dp,
                                color = if (bordered) extendedColors.stroke else Color.Transparent,
                                shape = if (bordered) MaterialTheme.shapes.small else AppShapes2.rounded()
                            )
                    }
                ),
            contentAlignment = Alignment.Center,
            content = {
                if (selected) {
                    Icon(
                        painter = painterResource(AppIcons.checkIcon()),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = extendedColors.onMedia
                    )
                } else {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelLarge,
                        color = extendedColors.text2,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        )
        Text(
            modifier = Modifier.weight(1f),
            text = description,
            style = MaterialTheme.typography.bodyMedium,
            color = extendedColors.textPrimary
        )
    }
}

/**
 * Result page for any AttemptResult: a top bar with a close icon and one body chosen by subtype.
 * The close icon always calls onRetry, the same callback most return buttons use. A Blocked result
 * with code in_cooldown changes the top-bar title and shows the countdown. Other Blocked codes get
 * their title and message from shortErrorTitle and startErrorMessage.
 */
@Composable
internal fun ResultContent(
    result: AttemptResult,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit
) {
    val cooldownHeader = result is AttemptResult.Blocked && result.code == "in_cooldown"

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The positional null is iconRes. With onBack also null no back icon is drawn, so close is
        // the only top-bar control.
        ExamTopBar(
            title = if (cooldownHeader) "入站考试" else "考试结果",
            null,
            onBack = null,
            actions = {
                Icon(
                    painterResource(AppIcons.closeIcon()), "关闭",
                    Modifier.size(40.dp)
                        .clip(AppShapes2.rounded())
                        .debouncedClickable(onClick = onRetry)
                        .padding(SpacingTokens.iconPadding()),
                    tint = AppTheme.extendedColors.textPrimary
                )
            }
        )
        // Each branch receives the outer Column's ColumnScope (this), so the result body can take
        // weight(1f) and push its footer to the bottom.
        when (result) {
            is AttemptResult.Scored -> ScoredResult(result, onRetry, onBack)
            // The 30-second limit appears only in this message text. This screen takes TooFast as
            // already decided and shows it with isError set to false.
            AttemptResult.TooFast -> {
                BoundaryResult(
                    scope = this,
                    isError = false,
                    title = "提交过快",
                    body = "本次作答用时不足 30 秒，已判定为无效作答并作废。请认真阅读题目后再提交。",
                    tag = "本次提交已标记为失败并提交",
                    buttonText = "返回考试入口",
                    onClick = onRetry
                )
            }

            // The 10-minute limit appears only in this message text. Unlike TooFast, this notice
            // is shown with isError set to true.
            AttemptResult.TooSlow -> {
                BoundaryResult(
                    scope = this,
                    isError = true,
                    title = "答题超时",
                    body = "本次作答已超过 10 分钟上限，作答自动结束并终结本次考试。请重新开始。",
                    tag = "本次提交已终结",
                    buttonText = "重新开始",
                    onClick = onRetry
                )
            }

            is AttemptResult.Blocked -> {
                if (result.code == "in_cooldown") {
                    // A null retryAfterSeconds becomes 0, so CooldownResult shows its start button
                    // at once. onClose becomes the start action and onRetry the back action.
                    CooldownResult(result.retryAfterSeconds ?: 0, onClose, onRetry)
                } else {
                    // startErrorMessage still receives retryAfterSeconds here, but only its
                    // in_cooldown branch reads it, so in this branch the value has no effect on
                    // the text.
                    BoundaryResult(
                        scope = this,
                        isError = true,
                        title = shortErrorTitle(result.code),
                        body = startErrorMessage(result.code, result.retryAfterSeconds),
                        tag = null,
                        buttonText = "返回",
                        onClick = onRetry
                    )
                }
            }
            is AttemptResult.Locked -> LockedResult(this, result, onRetry)
        }
    }
}

/**
 * Body for a scored result: a pass or fail badge, a headline, the score over maxScore, the correct
 * and pass percentages, then an unlock banner or a wrong-answer review, followed by
 * ScoredResultFooter. ResultContent calls this positionally with onRetry and then onBack, so
 * onSecondary receives onRetry and onPrimary receives onBack. AppTheme.colors.let binds the color
 * set as colors for the whole body.
 */
@Composable
private fun ColumnScope.ScoredResult(
    result: AttemptResult.Scored,
    onSecondary: () -> Unit,
    onPrimary: () -> Unit,
) = AppTheme.colors.let { colors ->
    val etiquette = result.part == ProfileExamPart.Etiquette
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
        // passed is checked before etiquette, so a failed attempt shows the same headline for both
        // parts.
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
            Text(
                text = " / ${result.maxScore}",
                style = MaterialTheme.typography.titleLarge,
                color = colors.text3,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = SpacingTokens.spaceLg),
            )
        }
        Spacer(Modifier.height(SpacingTokens.spaceLg))
        // Both ratios are multiplied by 100 and truncated with toInt, not rounded. 0.875 shows 87
        // and 0.6 shows 60, but floating-point error makes 0.29 show 28.
        Text(
            text = "正确率 ${(result.correctRatio * 100).toInt()}%　·　及格线 ${(result.passRatio * 100).toInt()}%",
            style = MaterialTheme.typography.bodySmall,
            color = colors.text2,
        )
        Spacer(Modifier.height(SpacingTokens.spaceMd))
        // On a pass, the banner text depends on the part, and only the comprehensive part adds the
        // note that it shows no wrong answers.
        if (result.passed) {
            InfoBanner(
                if (etiquette) "评论功能已解锁，继续完成综合考试可解锁弹幕" else "弹幕与全部社区内容已解锁，欢迎正式加入",
                isCorrect = true,
            )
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
            // On a fail, wrong answers are listed only when reveal is set and the list is
            // non-empty. In every other case this fixed notice is shown, including an etiquette
            // fail without review data.
            if (result.reveal && result.wrongReviews.isNotEmpty()) {
                WrongReviewList(result.wrongReviews)
            } else {
                InfoBanner("综合考试不返回错题与答案", isCorrect = false, subtitle = "不展示错题解析")
            }
        }
        Spacer(Modifier.height(SpacingTokens.spaceSm))
    }
    FooterColumn {
        // canRetry comes from the etiquette flag, which selects the etiquette or comprehensive
        // variant in ScoredResultFooter.
        ScoredResultFooter(
            result = result,
            canRetry = etiquette,
            onPrimary = onPrimary,
            onSecondary = onSecondary,
        )
    }
}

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
    // The ColumnScope arrives as a parameter, and with(scope) makes weight(1f) available. The body
    // column takes the remaining height, and the footer button follows it at the bottom. isError
    // picks a danger-colored or score-colored badge, while the optional tag is danger-tinted
    // either way.
    val palette = AppTheme.colors
    with(scope) {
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
            tag?.let {
                Spacer(Modifier.height(SpacingTokens.medium))
                ExamTag(it, backgroundColor = palette.danger.copy(alpha = 0.1f), textColor = palette.danger)
            }
        }
        FooterColumn {
            XfdmButton(
                text = buttonText,
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = ButtonDefaults2.primary,
            )
        }
    }
}

/**
 * Maps a start or block error code to a sentence. For in_cooldown with seconds, the seconds are
 * formatted, so 90 gives a message containing 01:30. With null seconds it uses a generic cooldown
 * line. Unlisted codes fall to a generic retry message.
 */
fun startErrorMessage(code: String, cooldownSeconds: Int?): String =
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
 * Title counterpart of startErrorMessage for the same codes. ResultContent shows both for one
 * Blocked result, so the two lists should cover the same codes. Unlisted codes get a generic
 * cannot-start title.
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
 * Maps captcha failure codes to user text for CaptchaContent. Any unlisted code is treated as a
 * misaligned or expired puzzle, and the message asks the user to drag the slider again.
 */
fun captchaErrorMessage(code: String): String =
    when (code) {
        "captcha_unavailable" -> "验证服务暂时不可用，请稍后重试"
        "captcha_misconfigured" -> "验证配置异常，请联系管理员"
        "captcha_error" -> "验证数据异常，请重新验证"
        else -> "拼图未对齐，或验证已过期。请重新拖动完成验证。"
    }
