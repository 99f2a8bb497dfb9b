package com.obnetor.appupdate

// Transitional: the same function as XfdmPlayOverlayContent.kt, drawing nothing, while the play area's
// PlayOverlayEnterShell (PlayAdaptiveLayout.kt) does not compile yet (issue 7).
// When it does: delete this file and take XfdmPlayOverlayContent.kt out of out-of-build.txt.

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart

@Composable
fun XfdmPlayOverlay(
    visible: Boolean,
    animeId: Long?,
    episodeId: Long?,
    sourceCode: String?,
    resumePositionMs: Long?,
    autoResume: Boolean,
    playContent: @Composable (Long, Long, String?, Long?, Boolean, () -> Unit, (Long) -> Unit, (ProfileExamPart, String?) -> Unit) -> Unit,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onOpenExam: (ProfileExamPart, String?) -> Unit,
    modifier: Modifier = Modifier,
) {
}
