package com.obnetor.appupdate

// Transitional: the same functions as XfdmMemberContent.kt, drawing nothing, while the member area's
// ExamRoute, ExamSubmissionsRoute do not compile yet (issue 10).
// When they do: delete this file and take XfdmMemberContent.kt out of out-of-build.txt.

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart

@Composable
fun ExamSubmissionsContent(
    loadingFlag: MutableState<Boolean>,
    selectedText: MutableState<String?>,
    counter: MutableIntState,
    scope: AnimatedVisibilityScope,
) {
}

@Composable
fun XfdmExamOverlay(
    visible: Boolean,
    part: ProfileExamPart?,
    cooldownUntilIso: String?,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
}
