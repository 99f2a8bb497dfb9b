package com.obnetor.xfdm.feature.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import theme.AppShapes
import theme.AppTheme
import theme.SpacingTokens

/**
 * Draws only from state and reports every user action through the callbacks.
 */
@Composable
fun ExamScreen(
    state: ExamUiState,
    onClose: () -> Unit,
    onRetryCaptcha: () -> Unit,
    onToggleOption: (questionId: String, option: String) -> Unit,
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
        // Each phase shows exactly one content; binding phase lets its smart-cast fields (error,
        // outcome) be read.
        when (val phase = state.phase) {
            is ExamUiState.ExamPhase.Captcha -> CaptchaContent(state.part, phase.error, onClose, onRetryCaptcha)
            ExamUiState.ExamPhase.Starting -> LoadingContent(getPartLabel(state.part), "正在准备考试…")
            is ExamUiState.ExamPhase.Answering -> AnsweringContent(
                part = state.part,
                answering = phase,
                onToggleOption = onToggleOption,
                onPrevious = onPrevious,
                onNext = onNext,
                onSubmit = onSubmit,
                onRequestExit = onRequestExit,
                onDismissExit = onDismissExit,
                onConfirmExit = onConfirmExit,
            )
            // Unlike Starting, this title is fixed and does not depend on state.part.
            ExamUiState.ExamPhase.Submitting -> LoadingContent("考试结果", "正在评分…")
            is ExamUiState.ExamPhase.Result2 -> ResultContent(
                outcome = phase.outcome,
                onClose = onClose,
                onContinueToComprehensive = onContinueToComprehensive,
                onBeginAfterCooldown = onBeginAfterCooldown,
            )
        }
    }
}

/**
 * A null colour falls back to the theme: tagText for the text, surfaceVariant for the background.
 */
@Composable
fun ExamTag(
    text: String,
    modifier: Modifier = Modifier,
    backgroundColor: Color? = null,
    textColor: Color? = null,
) {
    val ext = AppTheme.extendedColors
    // Modifier order matters: clip comes before background so the fill takes the tag shape, and
    // padding comes after background so the spacing sits inside the coloured area.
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
