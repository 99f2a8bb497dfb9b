package com.obnetor.xfdm.feature.exam

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.domain.model.profile.ProfileExamQuestionType
import icons.AppIcons
import theme.AppShapes2
import theme.AppTheme
import theme.ExtendedColors
import theme.MotionTokens
import theme.SpacingTokens

@Composable
private fun QuestionPage(
    answering: ExamUiState.ExamPhase.Answering,
    palette: ExtendedColors,
    pageIndex: Int,
    onOptionClick: (String, String) -> Unit
) {
    // pageIndex must be a valid index into questions, or this throws.
    val question = answering.questions[pageIndex]
    // Options already chosen for this question; none when it has not been answered yet.
    val selectedIds = answering.selectedAnswers[question.id] ?: emptySet()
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
        // The signature row is left out entirely when the question has no contributor.
        question.contributor?.let {
            ContributorSignatureRow(
                displayName = it.displayName,
                avatarUrl = it.avatarUrl
            )
        }
        Spacer(modifier = Modifier.height(SpacingTokens.sectionSpacing()))
        // Judge questions use their own layout and ignore the generic option list.
        if (question.type == ProfileExamQuestionType.Judge) {
            judgeOptions(question, selectedIds, onOptionClick)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing())) {
                question.options.forEach { option ->
                    val isMulti = question.type == ProfileExamQuestionType.Multi
                    OptionRow(
                        id = option.id,
                        text = option.text,
                        selected = option.id in selectedIds,
                        multi = isMulti,
                        onClick = { onOptionClick(question.id, option.id) },
                    )
                }
            }
        }
    }
}

@Composable
private fun SegmentBar(total: Int, current: Int) {
    val palette = AppTheme.extendedColors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gapSmall()),
        verticalAlignment = Alignment.Top,
    ) {
        // One equal-width segment per question. The first `current` segments are filled, so 0
        // fills none and any value of at least `total` fills all. A `total` of 0 draws an empty
        // row.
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
        // The icon is decorative, and the text beside it carries the information.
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
    // Equal indices count as forward, so recomposing on the same page still uses the right-to-left
    // direction.
    val forward = targetState >= initialState
    return (slideInHorizontally(tween(durationMillis = 220, easing = MotionTokens.standardEasing())) {
        // The offset is a seventh of the full width, not a whole page: on a 700 px wide page the
        // new page starts 100 px to the right (or left when going back), and the fade covers the
        // rest.
        if (forward) it / 7 else -it / 7
    } + fadeIn(tween(durationMillis = 220, easing = MotionTokens.standardEasing()))) togetherWith
        (slideOutHorizontally(tween(durationMillis = 150, easing = MotionTokens.standardEasing())) {
            // The old page leaves toward the opposite side. Its 150 ms exit finishes before the
            // 220 ms enter, so both pages are never fully visible together.
            if (forward) -it / 7 else it / 7
        } + fadeOut(tween(durationMillis = 150, easing = MotionTokens.standardEasing())))
}
