package com.obnetor.appupdate

// The shell's content for the member area: calls ExamRoute, ExamSubmissionsRoute.

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.exam.ExamRoute
import theme.XfdmMotion

@Composable
fun ExamSubmissionsContent(
    loadingFlag: MutableState<Boolean>,
    selectedText: MutableState<String?>,
    counter: MutableIntState,
    scope: AnimatedVisibilityScope,
) {
    // `retryKey` and `subjectId` are read from state on each recomposition, and back clears both
    // the flag and the selected text through `dismissPrompt`.
    com.obnetor.xfdm.feature.exam.ExamSubmissionsRoute(
        onBack = { dismissPrompt(loadingFlag, selectedText) },
        sessionKey = counter.intValue,
        initialSubmissionId = selectedText.value,
    )
}

@Composable
fun XfdmExamOverlay(
    visible: Boolean,
    part: ProfileExamPart?,
    cooldownUntilIso: String?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var activePart by remember { mutableStateOf(part) }
    var activeCooldown by remember { mutableStateOf(cooldownUntilIso) }

    // Keyed on part only. A cooldown change with the same part is still shown, because
    // displayedCooldown reads cooldownUntilIso directly while part is non-null.
    LaunchedEffect(part) {
        if (part != null) {
            activePart = part
            activeCooldown = cooldownUntilIso
        }
    }

    val displayedPart = part ?: activePart
    // The cooldown follows the same source as the part, so a stored part is never shown with a
    // newer part's cooldown.
    val displayedCooldown = if (part != null) cooldownUntilIso else activeCooldown

    // Slides up from a seventh of the height and leaves toward a ninth. For example, at 1400 px it
    // enters from 200 px and exits to 155 px.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
            initialOffsetY = { fullHeight -> fullHeight / 7 },
        ) + fadeIn(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
        ),
        exit = slideOutVertically(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
            targetOffsetY = { fullHeight -> fullHeight / 9 },
        ) + fadeOut(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
        ),
    ) {
        displayedPart?.let {
            ExamRoute(
                part = it,
                onClose = onClose,
                cooldownUntilIso = displayedCooldown,
            )
        }
    }
}
