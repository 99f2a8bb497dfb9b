package com.obnetor.appupdate

// Transitional: the same functions as XfdmPlayContent.kt, drawing nothing, while the play area's
// PlayRoute, PlayOverlayEnterShell do not compile yet (issue 7).
// When they do: delete this file and take XfdmPlayContent.kt out of out-of-build.txt.

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.core.analytics.AnalyticsTracker
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.download.DownloadPickerTarget
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureSession
import com.obnetor.xfdm.feature.play.PlaybackPictureInPictureUiState
import com.obnetor.xfdm.feature.profile.ProductFeedbackPrefill

@Composable
internal fun PlayScreen(
    animeId: Long,
    episodeId: Long,
    title: String?,
    resumeMs: Long?,
    isFinished: Boolean,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onOpenExam: (ProfileExamPart, String?) -> Unit,
    analytics: AnalyticsTracker,
    adClickRouter: AdClickRouter,
    operationalAdEnabled: Boolean,
    onPageInstance: (String?) -> Unit,
    onRetry: () -> Unit,
    feedbackDialogVisible: MutableState<ProductFeedbackPrefill?>,
    feedbackAttempt: MutableIntState,
    feedbackRequest: MutableState<String?>,
    feedbackError: MutableState<Boolean>,
    feedbackSubmitting: MutableState<Boolean>,
    onRefreshRelatedEpisodes: () -> Unit,
    pipTransportState: PlaybackPictureInPictureUiState,
    onOpenPageUrl: (PlaybackPictureInPictureSession?) -> Unit,
    downloadTarget: MutableState<DownloadPickerTarget?>,
) {
}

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
